package expo.modules.mediacore;

public final class R {
    private R() {}
}
