/*
 * Records microphone audio into segments placed on a timeline and draws each segment as a bar
 * scaled to the view width. It can also play back whichever segment lies under a given position.
 * startRecord checks the new offset against the segments already in infos and caps the new
 * segment's length at the next later segment or the end of the timeline. It then starts a
 * MediaRecorder and appends the segment. updateRecord is called repeatedly to stretch the
 * segment's end, and stopRecord stops the recorder and fixes the final end. The non-null recorder,
 * currentRecord and player fields act as the "busy" flags that the other methods check before
 * doing anything.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.editor.view.listener.PlaybackCompletionListener;

import core.editor.view.model.AudioSegment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioRecordView extends View {


    //可视录音的时间 

    public long contentDuration;
    /**
     * Shared by every bar drawn in onDraw.
     */
    public Paint paint;

    /**
     * Segments in the order they were recorded: undo drops the last one, and startRecord names
     * each new file after the list size.
     */
    public List<AudioSegment> infos;
    public MediaRecorder recorder;
    /**
     * Segment being recorded, set from startRecord until stopRecord; while it is non-null a second
     * startRecord returns without doing anything.
     */
    public AudioSegment currentRecord;
    public MediaPlayer player;

    public AudioRecordView(Context context) {
        super(context);
        initPaint();
    }
    
    public AudioRecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AudioRecordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        infos = new ArrayList<>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth((int) getResources().getDimension(R.dimen.dp3) / 3.0f);
        // Half-transparent red, so bars over the thumbnails below stay see-through.
        paint.setColor(Color.parseColor("#80ff0000"));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the live list itself, so changes made by callers show up at the next redraw.
     */
    public List<AudioSegment> getInfos() {
        return infos;
    }

    /**
     * Positions are computed on every draw, so each bar follows the current width and
     * contentDuration; contentDuration must be set to a positive value before any segment is
     * drawn.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (AudioSegment render : infos) {
            //记录的视图实时计算,减少view 持有的临时计算参数
            int width = getWidth();
            int height = getHeight();
            // For example, contentDuration 10000, width 1000, offset 2500 and duration 1000 give
            // left 250 and right 350.
            int tempLeft = (int) (render.getOffset() * 1.0f / contentDuration * width);
            int tempRight = (int) (render.getRecordDuration() * 1.0f / contentDuration * width) + tempLeft;
            canvas.drawRect(render.getRectOrCreate(tempLeft, 0, tempRight, height), paint);
        }
    }

    /**
     * Does nothing while recording or while a clip is already playing; otherwise it plays the
     * segment whose half-open range [offset, offset + duration) contains the position, starting
     * inside it: a segment at 3000 lasting 2000 played at 4000 seeks to 1000 ms, while position
     * 5000 matches nothing.
     */
    public void playRecord(long offset) {
        if (recorder != null) {
            return;
        }
        if (player != null && player.isPlaying()) {
            return;
        }
        for (AudioSegment segment : infos) {
            if (offset >= segment.getOffset() && offset < segment.getOffset() + segment.getRecordDuration()) {
                //播放此音频
                try {
                    player = new MediaPlayer();
                    player.setDataSource(segment.path);
                    player.prepare();
                    player.seekTo((int) (offset - segment.getOffset()));
                    player.start();
                    player.setVolume(2, 2);
                    // The completion listener receives this view, so it can act on this view's
                    // state when the clip ends.
                    player.setOnCompletionListener(new PlaybackCompletionListener(this));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releasing and clearing the player lets a later playRecord call create a
                    // fresh one.
                    player.release();
                    player=null;
                }
            }
        }
    }

    /**
     * Must be set before drawing or recording, because onDraw divides by it and startRecord
     * measures the allowed length from it.
     */
    public void setContentDuration(long contentDuration) {
        this.contentDuration = contentDuration;
    }

    /**
     * The output file is named from the count plus one, so with two segments already listed the
     * new file is "3.aac" in the external cache directory.
     */
    public synchronized void startRecord(long offset) {
        try {
            if (currentRecord != null) {
                return;
            }
            String recordPath = new File(getContext().getExternalCacheDir(), String.format("%s.aac", infos.size() + 1)).getAbsolutePath();
            currentRecord = new AudioSegment(offset, recordPath);
            currentRecord.setStartAt(offset);
            currentRecord.setEndAt(offset);
            //计算允许录制的最长时间
            currentRecord.setMaxContentLength(contentDuration - offset);
            // Starting inside an existing segment is rejected; a later segment instead shortens
            // the limit, e.g. offset 1000 with contentDuration 10000 and a segment at 4000 caps
            // the new one at 3000.
            for (AudioSegment segment : infos) {
                if (segment.getOffset() <= offset && segment.getOffset() + segment.getRecordDuration() > offset) {
                    currentRecord = null;
                    throw new Exception("录音不能重叠");
                }
                if (segment.getOffset() > offset && currentRecord.getMaxContentDuration() > segment.getOffset() - offset) {
                    currentRecord.setMaxContentLength(segment.getOffset() - offset);
                }
            }
            // The recorder is started before the segment is added, so a failure here leaves infos
            // unchanged and the catch clears currentRecord.
            prepareRecorder(recordPath);
            infos.add(currentRecord);
            invalidate();
        } catch (Throwable t) {
            // A recorder that failed to prepare or start leaves no segment in progress.
            currentRecord = null;
            // Rethrows the original throwable unchanged, including checked exceptions, without
            // wrapping it.
            throw sneakyThrow(t);
        }
    }

    /**
     * The player is stopped and released only while it is playing; otherwise the field is just
     * cleared.
     */
    public void stopPlayRecord() {
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        } else {
            player = null;

        }
    }

    /**
     * The recorder is stopped before the segment's end is fixed at offset; clearing currentRecord
     * allows the next startRecord.
     */
    public void stopRecord(long offset) {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (currentRecord != null) {
            currentRecord.setEndAt(offset);
            currentRecord = null;
            invalidate();
        }
    }

    /**
     * Removes the most recently added segment; on an empty list it only redraws.
     */
    public void undo() {
        if (infos.size() > 0) {
            infos.remove(infos.size() - 1);
        }
        invalidate();
    }

    /**
     * Time of the last accepted updateRecord call, used for throttling.
     */
    public long lastUpdateTime;

    public void updateRecord(long offset) {
        try {
            // Calls that come within 33 ms of the last accepted one are ignored, end time
            // included, which keeps redraws to about 30 per second.
            if (currentRecord != null && System.currentTimeMillis() - lastUpdateTime >= 33) {
                currentRecord.setEndAt(offset);
                invalidate();
                lastUpdateTime = System.currentTimeMillis();
                // The end has already moved past the limit when this throws, and the recorder and
                // currentRecord stay as they are.
                if (currentRecord.getRecordDuration() > currentRecord.getMaxContentDuration()) {
                    throw new Exception("录音不能重叠");
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * The calls follow the order that MediaRecorder requires: source, then format, then encoder
     * and file, then prepare, then start.
     */
    public final void prepareRecorder(String path) {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Throwable t) {
            // Releasing on failure keeps recorder null, which playRecord and stopRecord treat as
            // "not recording".
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so no throws clause is needed; the
        // method never returns, and its return type only lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }
}
