package io.microshow.rxffmpeg;

/**
 * Stand-in for RxFFmpeg (not served here; its FFmpeg is native code for Android). It keeps the
 * one instance and its debug flag, which the app sets at start.
 */
public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
