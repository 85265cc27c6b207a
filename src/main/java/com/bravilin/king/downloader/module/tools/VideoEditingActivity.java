/*
 * Runs one editing action, picked by the intent's action extra, on one video file. onCreate checks
 * the intent, copies a path that has spaces into the cache, and sets up the player, the thumbnail
 * strip and that action's option views. The player's first ready state starts the thumbnail task
 * and per-action checks. A throttled action button maps the action to work. Crop, time clip and
 * GIF run FFmpeg into the external cache and open PreviewActivity; audio extraction writes into
 * the audio folder; concat and MD5 move the prepared copy into the album. outputFile,
 * progressDialog and player are shared by tasks, callbacks and lifecycle methods.
 */
package com.bravilin.king.downloader.module.tools;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.ui.bundle.compat.AudioRecordView;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.ui.bundle.cropper.CropImageView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.FileUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.DirInfo;
import com.bravilin.king.downloader.bean.MediaType;

import com.blankj.utilcode.util.EncryptUtils;
import com.jakewharton.rxbinding2.view.RxView;
import com.daimajia.numberprogressbar.NumberProgressBar;
import app.shared.core.common.util.AlertDialogBuilder;
import app.media.download.core.util.BuildUtils;
import lib.common.app.base.utils.ExtensionUtils;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.media.download.core.util.GalleryHelper;
import app.shared.core.common.util.LoadingDialog;
import lib.common.app.base.utils.TimeUtils;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.UserAgentUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 视频编辑（裁剪、合成、反转、变速、转码）
 */
public class VideoEditingActivity extends EditBaseActivity {
    public static final String TAG = VideoEditingActivity.class.getSimpleName();

    /**
     * These are the intent extra keys parseIntent reads: the action string and the absolute path
     * of the source video.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_FILE = "file";

    // 视频编辑操作
    public static final String ACTION_TIME_CLIPPING = "action_time_clipping";
    public static final String ACTION_SIZE_CLIPPING = "action_size_clipping";
    public static final String ACTION_VIDEO_CONCAT = "action_video_concat";
    public static final String ACTION_VIDEO_REVERSE = "action_video_reverse";
    public static final String ACTION_VIDEO_SPEED = "action_video_speed";
    public static final String ACTION_VIDEO_QUALITY = "action_video_quality";
    public static final String ACTION_VIDEO_GIF = "action_video_gif";
    public static final String ACTION_VIDEO_AUDIO_MIX = "action_video_audio_mix";

    public static final String ACTION_VIDEO_MODIFY_MD5 = "action_video_modify_md5";
    public static final String ACTION_EXTRACT_AUDIO = "action_extract_audio";
    public static final String ACTION_VIDEO_MIRROR = "action_video_mirror";

    /**
     * ADD_VIDEO_START is 1 << 8 = 256, and ADD_VIDEO_END sets its low bit to make 257.
     */
    public static final int ADD_VIDEO_START = 1 << 8;
    public static final int ADD_VIDEO_END = ADD_VIDEO_START | 1;

    public static final int DEFAULT_INDEX = 1;

    /**
     * originFile is the input of every task and may point at a cache copy made by parseIntent.
     * Each task sets outputFile before it runs, and the save branch of onActionClick moves
     * whatever outputFile holds then.
     */
    public File tempFile,originFile,outputFile,backupFile;
    /**
     * This keeps the name from the intent even after originFile is replaced by a renamed cache
     * copy, so extracted audio is named after the user's file.
     */
    public String originName;
    public String action;
    /**
     * modifyMd5 appends this value as decimal text and then increments it.
     */
    public int counter;
    public SimpleExoPlayer player;
    public ProgressiveMediaSource mediaSource;
    public CropImageView cropImageView;
    public LoadingDialog progressDialog;
    public PlayerView playerView;
    public RadioGroup qualityGroup,gifGroup,modeGroup;
    public ThumbPlayerControllerView thumbController;
    public TextView actionButton,newMd5View;
    public CheckBox keepAudioCheckBox,audioMixCheckBox;
    public SwitchCompat loopSwitch,muteSwitch;
    public LinearLayout audioInfoLayout;
    public NumberProgressBar progressBar;
    /**
     * A worker thread sets this from the media info. extractAudioTask uses it as the file
     * extension, and uses none when it is empty.
     */
    public String audioCodec;

    // 裁剪画面
    public Runnable cropTask = new Runnable() {
        @Override
        public void run() {
            // Without a video format the crop cannot be mapped to video pixels, so the dialog
            // opened by onActionClick is closed here.
            final Format format = player.getVideoFormat();
            if (format == null) {
                progressDialog.dismiss();
                Toast.makeText(VideoEditingActivity.this, getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // The output uses the source's name in the external cache, and deleteOnExit marks it
            // for removal when the VM exits.
            outputFile = new File(getExternalCacheDir(), originFile.getName());
            outputFile.deleteOnExit();
            // Both rects are in pixels of the overlay bitmap, which onSurfaceSizeChanged sizes to
            // the surface. Dividing by the whole rect and multiplying by the video size maps them
            // to video pixels.
            final Rect cropRect = cropImageView.getCropRect();
            final Rect wholeImageRect = cropImageView.getWholeImageRect();
            final int videoWidth = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.height :
                    format.width;
            final int videoHeight = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.width :
                    format.height;
            // A left edge of 100 in a 540-wide view of a 1920-wide video gives x = (int) 355.5 =
            // 355. Offsets below 1 are raised to 1.
            int x = (int) (cropRect.left * 1.0f / wholeImageRect.width() * videoWidth);
            if (x < 1) {
                x = 1;
            }
            int y = (int) (cropRect.top * 1.0f / wholeImageRect.height() * videoHeight);
            if (y < 1) {
                y = 1;
            }
            // With x = 355 and a crop as wide as the view, the width maps to 1920; 355 + 1920
            // passes 1919, so it becomes 1920 - 355 - 1 = 1564.
            int cropWidth = (int) (cropRect.width() * 1.0f / wholeImageRect.width() * videoWidth);
            // 不超出视频右边界
            if (x + cropWidth > videoWidth - 1) {
                cropWidth = videoWidth - x - 1;
            }
            int cropHeight = (int) (cropRect.height() * 1.0f / wholeImageRect.height() * videoHeight);
            // 不超出视频下边界
            if (y + cropHeight > videoHeight - 1) {
                cropHeight = videoHeight - y - 1;
            }
            // FFmpeg's crop filter takes the width, the height and the top-left offset in input
            // pixels.
            final String[] commands = new RxFFmpegCommandList().append("-i")
                    .append(originFile.getAbsolutePath()).append("-vf")
                    .append(String.format("crop=w=%s:h=%s:x=%s:y=%s", cropWidth, cropHeight, x, y))
                    .append(outputFile.getAbsolutePath()).build();
            // Progress updates the dialog. Error and cancel close it and show a message. Finish
            // opens the preview on outputFile.
            RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(VideoEditingActivity.this).setMessage("cancel").create().show();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismissAllowingStateLoss();
                    new AlertDialog.Builder(VideoEditingActivity.this)
                            .setMessage(String.format(getString(R.string.error_format), message)).create().show();
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismissAllowingStateLoss();
                    // The preview screen's result comes back through onActivityResult, which sets
                    // allowExit.
                    Intent intent = new Intent(VideoEditingActivity.this, PreviewActivity.class);
                    // PreviewActivity reads the path and the preview mode from these extras;
                    // previewRequestCode comes from the base activity.
                    intent.putExtra("file", outputFile.getAbsolutePath());
                    intent.putExtra("action", "action_video_preview");
                    startActivityForResult(intent, previewRequestCode);
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    progressDialog.updateProgress(progress);
                }
            });
        }
    };

    public StringBuilder timeBuilder = new StringBuilder();
    public Formatter timeFormatter = new Formatter(timeBuilder, Locale.US);

    // 裁剪时间
    public Runnable clipTask = new Runnable() {
        @Override
        public void run() {
            // This is the same readiness check as in cropTask.
            if (player.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(VideoEditingActivity.this, getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            outputFile = new File(getExternalCacheDir(), originFile.getName());
            outputFile.deleteOnExit();
            // getTimeClipping returns the start and end in milliseconds. For 5000 and 12000 the
            // start formats as 0:05 and the length as 0:07.
            final long[] timeClipping = thumbController.getTimeClipping();
            final String startTime = Util.getStringForTime(timeBuilder, timeFormatter, timeClipping[0]);
            final String duration = Util.getStringForTime(timeBuilder, timeFormatter,
                    timeClipping[1] - timeClipping[0]);
            // The intermediate file sits beside the output, named with a fixed- prefix.
            final File fixedFile = new File(outputFile.getParent(), "fixed-" + outputFile.getName());
            // 先转成全关键帧视频，再按时间截取
            final String[] fixCommands = new RxFFmpegCommandList().append("-i")
                    .append(originFile.getAbsolutePath()).append("-strict").append("-2")
                    .append("-qscale").append("0").append("-intra").append(fixedFile.getAbsolutePath()).build();
            // -qscale 0 asks for the best quality scale, -intra makes every frame a key frame, and
            // -strict -2 allows experimental encoders.
            final Flowable fixFlowable = RxFFmpegInvoke.getInstance().runCommandRxJava(fixCommands);
            // -ss and -t before -i seek the input and limit its length. Copying both streams
            // avoids re-encoding, and make_zero shifts the timestamps to start at zero.
            final String[] clipCommands = new RxFFmpegCommandList().append("-ss").append(startTime).append("-t")
                    .append(duration).append("-i").append(fixedFile.getAbsolutePath()).append("-vcodec")
                    .append("copy").append("-acodec").append("copy").append("-avoid_negative_ts").append("make_zero")
                    .append(outputFile.getAbsolutePath()).build();
            // concat subscribes to the clip run only after the fix run completes, so fixedFile is
            // finished before it is read; one subscriber sees both runs.
            Flowable.concat(fixFlowable, RxFFmpegInvoke.getInstance().runCommandRxJava(clipCommands))
                    .subscribe(new RxFFmpegSubscriber() {
                        // If the fix run reaches 80, the clip run's later 10, 40 and 70 are
                        // dropped and its 90 is shown.
                        private int lastProgress = 0;

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(VideoEditingActivity.this).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(VideoEditingActivity.this)
                                    .setMessage(String.format(getString(R.string.error_format), message))
                                    .create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Intent intent = new Intent(VideoEditingActivity.this, PreviewActivity.class);
                            intent.putExtra("file", outputFile.getAbsolutePath());
                            intent.putExtra("action", "action_video_preview");
                            startActivityForResult(intent, previewRequestCode);
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            // 两条命令依次执行，进度只增不减
                            if (progress > lastProgress) {
                                progressDialog.updateProgress(progress);
                                lastProgress = progress;
                            }
                        }
                    });
        }
    };

    // 转GIF动画
    public Runnable gifTask = new Runnable() {
        @Override
        public void run() {
            if (player.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(VideoEditingActivity.this, getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // The GIF goes to the cache under the source's base name with a .gif extension.
            outputFile = new File(getExternalCacheDir(), ExtensionUtils.getBaseName(originFile.getName()) + ".gif");
            outputFile.deleteOnExit();
            // The default 320 matches gif_2, and gif_1, gif_3 and gif_4 pick 160, 640 and 960. A
            // height of -1 makes FFmpeg keep the aspect ratio.
            String scale = "320:-1";
            switch (gifGroup.getCheckedRadioButtonId()) {
                case R.id.gif_1:
                    scale = "160:-1";
                    break;
                case R.id.gif_3:
                    scale = "640:-1";
                    break;
                case R.id.gif_4:
                    scale = "960:-1";
                    break;
                default:
                    break;
            }
            // The filter drops to 5 frames per second and scales with lanczos. split sends one
            // copy to palettegen, and paletteuse draws the other copy with that palette, so the
            // GIF uses the clip's own colors.
            final String[] commands = new RxFFmpegCommandList().append("-i")
                    .append(originFile.getAbsolutePath()).append("-vf")
                    .append(String.format(Locale.CHINA,
                            "fps=5,scale=%s:flags=lanczos,split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse", scale))
                    .append("-preset").append("superfast")
                    .append(outputFile.getAbsolutePath()).build();
            RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(VideoEditingActivity.this).setMessage("cancel").create().show();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismissAllowingStateLoss();
                    new AlertDialog.Builder(VideoEditingActivity.this)
                            .setMessage(String.format(getString(R.string.error_format), message)).create().show();
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismissAllowingStateLoss();
                    Intent intent = new Intent(VideoEditingActivity.this, PreviewActivity.class);
                    intent.putExtra("file", outputFile.getAbsolutePath());
                    intent.putExtra("action", "action_image_preview");
                    startActivityForResult(intent, previewRequestCode);
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    progressDialog.updateProgress(progress);
                }
            });
        }
    };

    public Runnable thumbTask = new ThumbnailTask(this);

    // 提取音频
    public Runnable extractAudioTask = new Runnable() {
        @Override
        public void run() {
            // Audio is saved straight into the audio folder, not the cache, so no preview step
            // follows.
            final DirInfo audioDir = StoragePathUtils.getAudioDir();
            final String baseName = ExtensionUtils.getBaseName(originName);
            final String extension;
            if (!TextUtils.isEmpty(audioCodec)) {
                extension = "." + audioCodec;
            } else {
                extension = "";
            }
            // If song.aac exists, the names tried are song(1).aac, then song(2).aac, and so on
            // until one is free.
            File file = new File(audioDir.getAbsolutePath(), baseName + extension);
            if (file.exists()) {
                int index = 0;
                do {
                    index++;
                    file = new File(audioDir.getAbsolutePath(), baseName + "(" + index + ")" + extension);
                } while (file.exists());
            }
            // -vn drops the video and -acodec copy keeps the audio stream unchanged; the extension
            // picked above sets the output container.
            final RxFFmpegCommandList commandList = new RxFFmpegCommandList().append("-i")
                    .append(originFile.getAbsolutePath());
            commandList.append("-vn").append("-acodec").append("copy").append(file.getAbsolutePath()).build();
            // The callback below needs an effectively final copy of the chosen file.
            final File audioFile = file;
            RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onCancel() {
                    progressDialog.dismissAllowingStateLoss();
                    new AlertDialog.Builder(VideoEditingActivity.this).setMessage("cancel").create().show();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismissAllowingStateLoss();
                    new AlertDialog.Builder(VideoEditingActivity.this)
                            .setMessage(String.format(getString(R.string.error_format), message)).create().show();
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismissAllowingStateLoss();
                    ToastUtils.shortCenterToast(VideoEditingActivity.this,
                            "音频已保存至" + audioDir.getDisplayDirName() + "文件夹");
                    // The MIME type comes from the player's audio format, which was checked when
                    // the player first became ready.
                    MediaFileUtils.notifyAudioInsert(VideoEditingActivity.this, audioFile,
                            player.getAudioFormat().sampleMimeType);
                    // As after a saved preview, the button shows success, stops taking taps, and
                    // allowExit is set.
                    actionButton.setText(getString(R.string.save_success));
                    actionButton.setClickable(false);
                    allowExit = true;
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    progressDialog.updateProgress(progress);
                }
            });
        }
    };

    /**
     * Copies the original into the cache directory under the same name, then appends the decimal
     * counter as extra bytes. The first call appends "0" and the next "1", so every call yields
     * different content and a different hash. The copy and the hash run on a new thread behind
     * the progress dialog, which keeps regenerate and save from being tapped meanwhile; the copy
     * stops early if that thread is interrupted, and a copy that fails is deleted.
     */
    private void modifyMd5(View view) {
        // This local tempFile shadows the field. Pointing outputFile at it is what lets the save
        // branch of onActionClick move this copy.
        File tempFile = new File(getExternalCacheDir(), originFile.getName());
        outputFile = tempFile;
        tempFile.deleteOnExit();
        progressDialog = new LoadingDialog(this, getString(R.string.video_converting_tip)).show();
        new Thread(() -> {
            try (InputStream inputStream = new FileInputStream(originFile); OutputStream outputStream = new FileOutputStream(outputFile);) {
                int len;
                // read returns -1 at the end of the file, which ends the loop.
                byte[] buf = new byte[1024];
                while ((len = inputStream.read(buf)) > 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    outputStream.write(buf, 0, len);
                }
               outputStream.write(String.valueOf(counter++).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                outputFile.delete();
                runOnUiThread(() -> ToastUtils.shortBottomToast(this,"修改MD5失败"));
            }
            // The hash is lowercased to match the format of the old hash shown in setupModifyMd5.
            final String md5 = EncryptUtils.encryptMD5File2String(outputFile).toLowerCase();
            runOnUiThread(() -> {
                newMd5View.setText(md5);
                progressDialog.dismiss();
            });
        }).start();
    }

    /**
     * Checking the box while playing starts recording at the current position. Checking it while
     * paused only starts playback, and onIsPlayingChanged then starts recording because the box is
     * checked. Unchecking pauses, which stops the recording.
     */
    private void onAudioMixToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (player.isPlaying()) {
                final AudioRecordView recordView = findViewById(R.id.audio_mix_view);
                try {
                    recordView.startRecord(player.getCurrentPosition());
                } catch (Exception e) {
                    // If recording cannot start, it is rolled back: recording stops, playback
                    // pauses, the box is unchecked and the message is shown.
                    recordView.stopRecord(player.getCurrentPosition());
                    player.setPlayWhenReady(false);
                    audioMixCheckBox.setChecked(false);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                player.setPlayWhenReady(true);
            }
        } else {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * This returns false when the extras are missing, the action is not one of the eleven known
     * values, the path is empty, or the copy fails; onCreate then shows an error and sets up
     * nothing else.
     */
    private boolean parseIntent() {
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }

        action = extras.getString(EXTRA_ACTION);
        if (ACTION_TIME_CLIPPING.equals(action) || ACTION_SIZE_CLIPPING.equals(action) ||
                ACTION_VIDEO_CONCAT.equals(action) || ACTION_VIDEO_REVERSE.equals(action) ||
                ACTION_VIDEO_SPEED.equals(action) ||
                ACTION_VIDEO_QUALITY.equals(action) || ACTION_VIDEO_GIF.equals(action) ||
                ACTION_VIDEO_AUDIO_MIX.equals(action) || ACTION_VIDEO_MODIFY_MD5.equals(action)
                || ACTION_EXTRACT_AUDIO.equals(action) || ACTION_VIDEO_MIRROR.equals(action)) {
            final String filePath = extras.getString(EXTRA_FILE);
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }

            originFile = new File(filePath);
            originName = originFile.getName();
            // A path with a space is replaced by a copy in cache/origin under a generated name.
            // The copy is made only if it is not there yet, and every task then reads it.
            if (originFile.getAbsolutePath().contains(" ")) {
                final File tempFile = new File(getExternalCacheDir() + "/origin/",
                        MediaFileUtils.filenameGenerate(originFile.getAbsolutePath(), ExtensionUtils.getExtension(originFile.getName())));
                try {
                    tempFile.getParentFile().mkdirs();
                    if (!tempFile.exists()) {
                        MediaFileUtils.copy(originFile, tempFile);
                    }
                    originFile = tempFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.error_file_cannot_read), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void setupActionButton(TextView actionButton) {
        final Observable<Object> observable = RxView.clicks(actionButton);
        // throttleFirst passes the first tap and drops any more within 500 ms, so a double tap
        // starts one task.
        observable.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Observer<Object>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                onActionClick(actionButton);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        });
        actionButton.setVisibility(View.VISIBLE);
        // MD5 and audio extraction save directly, so their button reads Save; every other action
        // reads Preview.
        if (ACTION_VIDEO_MODIFY_MD5.equals(action)) {
            actionButton.setText(R.string.save);
        }else if(ACTION_EXTRACT_AUDIO.equals(action)){
            actionButton.setText(R.string.save);
        }else {
            actionButton.setText(R.string.preview);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setupConcatButtons() {
        // Each option setup that checks the action returns at once for other actions, so onCreate
        // can call all of them in turn.
        if (!ACTION_VIDEO_CONCAT.equals(action)) {
            return;
        }

        final View btnLeft = findViewById(R.id.btn_add_left);
        final View btnRight = findViewById(R.id.btn_add_right);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(v -> {});
        btnRight.setOnClickListener(v -> {});
    }

    @SuppressWarnings("ConstantConditions")
    private void setupExtractAudioInfo() {
        if (!ACTION_EXTRACT_AUDIO.equals(action)) {
            return;
        }
        audioInfoLayout = findViewById(R.id.extract_audio_info);
        TextView tv = audioInfoLayout.findViewById(R.id.audio_info_dir);
        // Only the folder line is set here; the other audio details are filled in later by the
        // player's ready handler.
        tv.setText("音频文件保存目录: "+StoragePathUtils.getAudioDir().getDisplayDirName());
    }

    @SuppressWarnings("ConstantConditions")
    private void setupGifOptions() {
        if (!ACTION_VIDEO_GIF.equals(action)) {
            return;
        }
        gifGroup = findViewById(R.id.gif);
        gifGroup.setVisibility(View.VISIBLE);
        // The 160-wide option starts checked; the larger ones appear in the ready handler only if
        // the video is wide enough.
        gifGroup.check(R.id.gif_1);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupAspectRatio() {
        if (!ACTION_SIZE_CLIPPING.equals(action)) {
            return;
        }

        final RadioGroup ratioGroup = findViewById(R.id.aspect_ratio);
        ratioGroup.setVisibility(View.VISIBLE);

        // Option 1 removes the ratio lock; the others lock the crop box to a width:height pair,
        // such as 16:9.
        ratioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.aspect_ratio_1:
                    cropImageView.clearAspectRatio();
                    break;
                case R.id.aspect_ratio_2:
                    cropImageView.setAspectRatio(1, 1);
                    break;
                case R.id.aspect_ratio_3:
                    cropImageView.setAspectRatio(4, 3);
                    break;
                case R.id.aspect_ratio_4:
                    cropImageView.setAspectRatio(3, 4);
                    break;
                case R.id.aspect_ratio_5:
                    cropImageView.setAspectRatio(16, 9);
                    break;
                case R.id.aspect_ratio_6:
                    cropImageView.setAspectRatio(9, 16);
                    break;
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupModifyMd5() {
        if (!ACTION_VIDEO_MODIFY_MD5.equals(action)) {
            return;
        }
        findViewById(R.id.modify_md5).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_new_md5_question).setOnClickListener(view -> {
            new AlertDialogBuilder(this).setTitle("修改MD5后就是原创视频了吗？")
                    .setMessage("修改MD5只是伪原创其中一个步骤。因为视频平台是从多方面进行判断是否为原创视频的，例如MD5是否一致、画面相似度、音频相似度等。")
                    .setPositiveButton("我知道了",null).show(true);
        });
        TextView oldMd5View = findViewById(R.id.tv_old_md5);
        // The source's hash is computed off the UI thread, since it reads the whole file.
        new Thread(() -> {
            final String md5 = EncryptUtils.encryptMD5File2String(originFile).toLowerCase();
            runOnUiThread(() -> oldMd5View.setText(md5));
        }).start();
        // Striking through the old hash marks it as the value being replaced.
        oldMd5View.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        newMd5View = findViewById(R.id.tv_new_md5);
        findViewById(R.id.btn_new_md5).setOnClickListener(this::modifyMd5);

        // This first call makes a modified copy at once, so Save works without tapping regenerate.
        modifyMd5(null);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupPlayer() {
        playerView.setVisibility(View.VISIBLE);
        thumbController.setVisibility(View.VISIBLE);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setKeepContentOnPlayerReset(true);
        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                UserAgentUtils.getUserAgent(this), bandwidthMeter);
        Uri uri = Uri.fromFile(originFile);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.prepare(mediaSource);
        playerView.setPlayer(player);
        thumbController.setPlayer(player);
        // The built-in controls are turned off; thumbController is given the same player.
        playerView.setUseController(false);
        player.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);

        // Keep the controller visible when the view is touched
        playerView.setControllerHideOnTouch(false);
        // Keep the controller visible during ads
        playerView.setControllerHideDuringAds(false);

        // Controller timeout: one hour
        playerView.setControllerShowTimeoutMs(60 * 60 * 1000);
        // When the video surface changes size, an empty bitmap of that size becomes the crop
        // view's image. Crop rectangles are then measured in surface pixels, which cropTask scales
        // to video pixels.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
                if (width > 0 && cropImageView != null) {
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    cropImageView.setImageBitmap(bitmap);
                }
            }
        });

        player.addListener(new Player.EventListener() {

            // 是否已完成首次就绪后的初始化
            private boolean initialized;

            // Only audio mix reacts here. Playing with the box checked starts recording. Any stop
            // ends record playback and recording and unchecks the box.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (ACTION_VIDEO_AUDIO_MIX.equals(action)) {
                    final AudioRecordView recordView = findViewById(R.id.audio_mix_view);
                    if (isPlaying && audioMixCheckBox.isChecked()) {
                        try {
                            recordView.startRecord(player.getCurrentPosition());
                        } catch (Exception e) {
                            recordView.stopRecord(player.getCurrentPosition());
                            player.setPlayWhenReady(false);
                            audioMixCheckBox.setChecked(false);
                            Toast.makeText(VideoEditingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (!isPlaying) {
                        recordView.stopPlayRecord();
                        recordView.stopRecord(player.getCurrentPosition());
                        audioMixCheckBox.setChecked(false);
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // This runs only on the first READY. The flag lives in this listener, so returning
                // to READY after onResume prepares again does not repeat it.
                if (!initialized && playbackState == Player.STATE_READY) {
                    initialized = true;
                    final Format format = player.getVideoFormat();
                    // Width and height are swapped for 90 and 270 degree rotation, as in
                    // ThumbnailTask.
                    int width = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.height :
                            format.width;
                    int height = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.width :
                            format.height;

                    // 裁剪大小
                    if (ACTION_SIZE_CLIPPING.equals(action)) {
                        // Auto zoom is turned off and the minimum crop result size is 0 x 0, so a
                        // crop box of any size can be chosen.
                        cropImageView.setAutoZoomEnabled(false);
                        cropImageView.setBackgroundColor(Color.TRANSPARENT);
                        cropImageView.setVisibility(View.VISIBLE);
                        cropImageView.setOverlayShadowReverse(false);
                        cropImageView.setMinCropResultSize(0, 0);
                    }

                    if (ACTION_VIDEO_GIF.equals(action)) {
                        // 显示各GIF尺寸选项所需的最小视频宽度
                        final int GIF_LEVEL_2 = 320;
                        final int GIF_LEVEL_3 = 640;
                        final int GIF_LEVEL_4 = 960;
                        // The widths are compared after rotation, so a 720-wide portrait video
                        // shows the 320 and 640 options but not 960.
                        if (width >= GIF_LEVEL_2) {
                            gifGroup.findViewById(R.id.gif_2).setVisibility(View.VISIBLE);
                        }
                        if (width >= GIF_LEVEL_3) {
                            gifGroup.findViewById(R.id.gif_3).setVisibility(View.VISIBLE);
                        }
                        if (width >= GIF_LEVEL_4) {
                            gifGroup.findViewById(R.id.gif_4).setVisibility(View.VISIBLE);
                        }
                        // A video over 120000 ms pauses and shows a dialog whose button closes the
                        // screen; the return also skips the thumbnail task.
                        if(player.getContentDuration() > 1000 * 120){
                            player.setPlayWhenReady(false);
                            new AlertDialogBuilder(VideoEditingActivity.this).setTitle("温馨提示")
                                    .setMessage("视频超过2分钟，不适合转GIF，请先裁剪时长")
                                    .setPositiveButton("知道了",view -> {
                                        finish();
                                    }).show();
                            return;
                        }
                    }

                    if(ACTION_EXTRACT_AUDIO.equals(action)){
                        // Without an audio format, playback pauses, the dialog's button closes the
                        // screen, and the thumbnail task is skipped.
                        if(player.getAudioFormat() == null){
                            player.setPlayWhenReady(false);
                            new AlertDialogBuilder(VideoEditingActivity.this).setTitle("该视频没有音频")
                                    .setPositiveButton("知道了",view -> {
                                        finish();
                                    }).show();
                            return;
                        }
                        // Media info is read off the main thread. It is a list of "key=value"
                        // entries separated by ";", for example "audiostream_codecpar_channels=2".
                        // Entries without "=" are skipped, and only the text between the first and
                        // second "=" is kept (empty after a trailing "="). No info shows nothing.
                        new Thread(() -> {
                            String mediaInfos = RxFFmpegInvoke.getInstance().getMediaInfo(originFile.getAbsolutePath());
                            if (mediaInfos == null) {
                                return;
                            }
                            final String[] infoTags = mediaInfos.split(";");
                            Map<String,String> tagMap = new HashMap<>();
                            for (String tagNodes : infoTags) {
                                if(!tagNodes.contains("=")){
                                    continue;
                                }
                                final String[] nodes = tagNodes.split("=", -1);
                                tagMap.put(nodes[0],nodes[1]);
                            }
                            String audioStreamSize = tagMap.get("audiostream_size");
                            String audioStreamDur = tagMap.get("audiostream_duration");
                            String audioStreamBitRate = tagMap.get("audiostream_codecpar_bit_rate");
                            String audioStreamSampleRate = tagMap.get("audiostream_codecpar_sample_rate");
                            String audioStreamChannels = tagMap.get("audiostream_codecpar_channels");
                            // Stored in the field that extractAudioTask reads for the extension.
                            audioCodec = tagMap.get("audiostream_avcodocname");
                            // The first token of the duration goes to getVideoDurationInMs for
                            // display. The bit rate loses its fraction but keeps its unit, so
                            // 128000.000 b/s becomes 128000 b/s. A parse failure leaves any value
                            // not yet converted as raw text.
                            try{
                                if(!TextUtils.isEmpty(audioStreamDur)){
                                    BigDecimal bigDecimal =new BigDecimal(audioStreamDur.split(" ")[0]);
                                    audioStreamDur = TimeUtils.getVideoDurationInMs(bigDecimal.longValue());
                                }
                                if(!TextUtils.isEmpty(audioStreamBitRate)){
                                    String[] values = audioStreamBitRate.split(" ");
                                    BigDecimal bigDecimal =new BigDecimal(values[0]);
                                    audioStreamBitRate = bigDecimal.longValue() + " " + values[1];
                                }
                            }catch (Exception e){
                            }

                            final String left = "大小: " + audioStreamSize + "\n比特率: " + audioStreamBitRate
                                    + "\n声道数: " + audioStreamChannels;
                            final String right = "时长: " + audioStreamDur + "\n采样率: " + audioStreamSampleRate +
                                    "\n编码: "+audioCodec;
                            runOnUiThread(() -> {
                                ((TextView) audioInfoLayout.findViewById(R.id.audio_info_left)).setText(left);
                                ((TextView) audioInfoLayout.findViewById(R.id.audio_info_right)).setText(right);
                                audioInfoLayout.setVisibility(View.VISIBLE);
                            });
                        }).start();
                    }
                    // The strip is built only now because ThumbnailTask needs the format and
                    // duration; runOnUiThread runs it at once on the UI thread and otherwise posts
                    // it.
                    runOnUiThread(thumbTask);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupMirror() {
    }

    @SuppressWarnings("ConstantConditions")
    private void setupSpeed() {
    }

    @SuppressWarnings("ConstantConditions")
    private void setupReverse() {
    }


    @SuppressWarnings("ConstantConditions")
    private void setupTimeClipping() {
    }

    @SuppressWarnings("ConstantConditions")
    private void setupQuality() {
    }

    /**
     * Recording is stopped at the current position and playback paused before undo, the same
     * teardown used when recording fails to start.
     */
    private void undoAudioMix(View view) {
        final AudioRecordView recordView = findViewById(R.id.audio_mix_view);
        recordView.stopRecord(player.getCurrentPosition());
        player.setPlayWhenReady(false);
        audioMixCheckBox.setChecked(false);
        recordView.undo();
    }

    private void setupTitle() {
        final TextView tvTitle = findViewById(R.id.tv_title);
        // parseIntent has already limited action to known values. Mirror has no case, so its title
        // stays as the layout sets it.
        switch (action) {
            case ACTION_TIME_CLIPPING:
                tvTitle.setText(getText(R.string.video_time_clipping));
                break;
            case ACTION_SIZE_CLIPPING:
                tvTitle.setText(getText(R.string.video_size_clipping));
                break;
            case ACTION_VIDEO_CONCAT:
                tvTitle.setText(getText(R.string.video_concat));
                break;
            case ACTION_VIDEO_REVERSE:
                tvTitle.setText(R.string.video_reverse);
                break;
            case ACTION_VIDEO_SPEED:
                tvTitle.setText(R.string.video_speed);
                break;
            case ACTION_VIDEO_QUALITY:
                tvTitle.setText(R.string.video_quality);
                break;
            case ACTION_VIDEO_GIF:
                tvTitle.setText(R.string.video_gif);
                break;
            case ACTION_VIDEO_AUDIO_MIX:
                tvTitle.setText(R.string.video_audio_mix);
                break;
            case ACTION_VIDEO_MODIFY_MD5:
                tvTitle.setText(R.string.modify_md5);
                break;
            case ACTION_EXTRACT_AUDIO:
                tvTitle.setText(R.string.extract_audio);
                break;
        }
    }

    public void onActionClick(View view) {
        // The progress dialog opens and pauses playback before any work is chosen; the save branch
        // closes it again.
        if(ACTION_EXTRACT_AUDIO.equals(action)){
            showProgress("正在提取音频，请不要锁屏或切换应用");
        }else {
            showProgress();
        }
        final int index;
        // Only indexes 0, 1, 2, 3, 7 and 9 have work in the switch below.
        switch (action) {
            case ACTION_SIZE_CLIPPING:// 裁剪画面
                index = 0;
                break;
            case ACTION_TIME_CLIPPING:// 裁剪时间
                index = 1;
                break;
            case ACTION_VIDEO_CONCAT:// 视频合成
                index = 2;
                break;
            case ACTION_VIDEO_MODIFY_MD5:// 修改MD5
                index = 3;
                break;
            case ACTION_VIDEO_REVERSE:// 反转视频
                index = 4;
                break;
            case ACTION_VIDEO_SPEED:// 改变速度
                index = 5;
                break;
            case ACTION_VIDEO_QUALITY:// 改变画质
                index = 6;
                break;
            case ACTION_VIDEO_GIF:// 转GIF动画
                index = 7;
                break;
            case ACTION_VIDEO_AUDIO_MIX:// 音频混合
                index = 8;
                break;
            case ACTION_EXTRACT_AUDIO:// 提取音频
                index = 9;
                break;
            case ACTION_VIDEO_MIRROR: // 视频镜像
                index = 10;
                break;
            default:
                index = -1;
                break;
        }

        switch (index) {
            case 0:
                runOnUiThread(cropTask);
                break;
            case 1:
                runOnUiThread(clipTask);
                break;
            case 2:
            // Concat and MD5 share the save path, which moves the copy in outputFile into the
            // album.
            case 3:
                progressDialog.dismiss();
                // There is no copy when modifyMd5 has not finished or its copy failed and was
                // deleted.
                if(outputFile==null || !outputFile.exists()){
                    ToastUtils.shortCenterToast(this,"请先操作修改视频MD5");
                    return;
                }
                // When IS_ANDROID_R is set, GalleryHelper moves the file into the camera folder
                // and returns the new Uri, or null on failure. Otherwise the file is moved by path
                // under a generated name, and the media store is notified.
                if(BuildUtils.IS_ANDROID_R){
                    GalleryHelper galleryHelper = new GalleryHelper(this);
                    final Uri insertFile = galleryHelper.moveFileToCameraDir(null, outputFile, MediaType.VIDEO);
                    if(insertFile == null){
                        ToastUtils.shortCenterToast(this,"移动到目标文件夹失败");
                        return;
                    }
                }else {
                    final File desFile = new File(StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(),
                            MediaFileUtils.filenameGenerate(outputFile.getAbsolutePath(), ExtensionUtils.getExtension(originFile.getName())));
                    if(!FileUtils.move(outputFile, desFile)){
                        ToastUtils.shortCenterToast(this,"移动到目标文件夹失败");
                        return;
                    }
                    MediaFileUtils.notifyVideoInsert(this,desFile);
                }
                ToastUtils.shortCenterToast(this,"视频已保存至"+StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName()+"文件夹");
                actionButton.setText(getString(R.string.save_success));
                actionButton.setClickable(false);
                allowExit = true;
                break;
            case 7:
                runOnUiThread(gifTask);
                break;
            case 9:
                runOnUiThread(extractAudioTask);
                break;
         }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && previewRequestCode == requestCode) {
            // allowExit follows the preview's saved extra; a result without data or without that
            // extra sets it to false.
            allowExit = data != null && data.getBooleanExtra("saved", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editing);
        // After a bad intent only the dialog is shown, and player stays null, which the lifecycle
        // methods check.
        if (!parseIntent()) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.error_file_cannot_read)).create().show();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        setupTitle();

        cropImageView = findViewById(R.id.image_crop);
        playerView = findViewById(R.id.player);
        // 默认隐藏控制器
         playerView.setControllerAutoShow(false);
        thumbController = findViewById(R.id.thumb_controller);
        actionButton = findViewById(R.id.btn_action);
        setupActionButton(actionButton);
        setupExtractAudioInfo();
        // setupPlayer runs before the option setups, but its ready handler fires on a later player
        // event. By then gifGroup, audioInfoLayout and audioMixCheckBox have been set.
        setupPlayer();
        setupAspectRatio();
        setupMirror();
        setupSpeed();
        setupConcatButtons();
        setupReverse();
        setupTimeClipping();
        setupGifOptions();
        setupQuality();
        setupModifyMd5();
        setupAudioMix();
    }

    /** The voice-over controls: the record toggle, undo, and the track under the thumbnail strip. */
    private void setupAudioMix() {
        if (!ACTION_VIDEO_AUDIO_MIX.equals(action)) {
            return;
        }
        findViewById(R.id.audio_mix).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_mix_view).setVisibility(View.VISIBLE);
        audioMixCheckBox = findViewById(R.id.audio_mix_record);
        // Toggling the box starts recording or pauses through onAudioMixToggled.
        audioMixCheckBox.setOnCheckedChangeListener(this::onAudioMixToggled);
        findViewById(R.id.btn_audio_mix_undo).setOnClickListener(this::undoAudioMix);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // After release the player cannot be used again.
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // Each resume, including the first after onCreate, prepares the same source again with
            // position and state reset and seeks to 0, so playback restarts from the beginning.
            player.prepare(mediaSource,true,true);
            player.seekTo(0);
        }
    }


    public void showProgress(){
        showProgress(getString(R.string.video_converting_tip));
    }

    public void showProgress(String msg){
        // This replaces progressDialog with a new dialog; tasks and callbacks dismiss whichever
        // dialog the field holds when they finish.
        progressDialog = new LoadingDialog(this, msg).show();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

}
