package expo.modules.qq;

public final class R {
    private R() {}
}
