package expo.modules.supportchatmessageselection;

public final class R {
    private R() {}
}
