package io.microshow.rxffmpeg;

/**
 * Stand-in for RxFFmpeg's progress item: what one run of {@link RxFFmpegInvoke#runCommandRxJava}
 * emits (progress while it runs, then finish or cancel).
 */
public class RxFFmpegProgress {
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_CANCEL = 2;

    public final int state;
    /** Percent of the output's duration written, 0 to 100. */
    public final int progress;
    /** Output time written so far, in microseconds. */
    public final long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
