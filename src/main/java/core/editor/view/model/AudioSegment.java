package core.editor.view.model;

import android.graphics.Rect;

/**
 * One recorded voice segment on the editing timeline: where it starts in the video (offset), its
 * file, when recording started and ended (video positions, ms), and how long it may grow.
 */
public class AudioSegment {

    public final String path;
    private final long offset;
    private long startAt;
    private long endAt;
    private long maxContentDuration;
    private Rect rect;

    public AudioSegment(long offset, String path) {
        this.offset = offset;
        this.path = path;
    }

    public long getOffset() {
        return offset;
    }

    public long getRecordDuration() {
        return endAt - startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public void setEndAt(long endAt) {
        this.endAt = endAt;
    }

    public void setMaxContentLength(long maxContentDuration) {
        this.maxContentDuration = maxContentDuration;
    }

    public long getMaxContentDuration() {
        return maxContentDuration;
    }

    /** The segment's bar on the view, one Rect kept and moved for each draw. */
    public Rect getRectOrCreate(int left, int top, int right, int bottom) {
        if (rect == null) {
            rect = new Rect();
        }
        rect.set(left, top, right, bottom);
        return rect;
    }
}
