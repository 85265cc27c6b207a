package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Stand-in for RxFFmpeg's subscriber: turns the items of {@link RxFFmpegInvoke#runCommandRxJava}
 * into onProgress, onFinish, onCancel and onError (with FFmpeg's last error line). onFinish comes
 * once the whole sequence completes, so runs chained with Flowable.concat finish once, at the end.
 */
public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {

    /** The last run ended with finish (and no later run has started). */
    private boolean finished;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public void onNext(RxFFmpegProgress item) {
        if (item.state == RxFFmpegProgress.STATE_FINISH) {
            finished = true;
        } else if (item.state == RxFFmpegProgress.STATE_CANCEL) {
            onCancel();
        } else {
            finished = false;
            onProgress(item.progress, item.progressTime);
        }
    }

    @Override
    public void onError(Throwable error) {
        onError(error.getMessage());
    }

    @Override
    public void onComplete() {
        if (finished) {
            onFinish();
        }
    }
}
