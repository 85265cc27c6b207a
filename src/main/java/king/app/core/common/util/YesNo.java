package king.app.core.common.util;

/** A yes/no flag as the app server writes it ("YES" or "NO"), e.g. whether an activation code is used. */
public enum YesNo {
    YES,
    NO
}
