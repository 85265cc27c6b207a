/*
 * Shows an analysis result passed as JSON in the launch intent, previews it in an ExoPlayer view,
 * and offers buttons to download each video format, the audio track and the cover image, and to
 * copy the title text. onCreate parses the intent first and only then builds the player and
 * buttons, since both read analysisResult. Video and audio downloads are queued through the binder
 * of a bound DownloadService. The returned task ids are kept in videoTaskId and audioTaskId so
 * that onTaskEvent, registered on EventBus, can route progress and status to the shared
 * loadingDialog. The cover image skips the service and uses a SingleThreadDownloadTask that
 * onDestroy cancels.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.liulishuo.okdownload.core.Util;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.module.main.PayActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AnalysisResult;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.VideoFormat;
import com.bravilin.king.downloader.bean.msg.DownloadTaskEvent;
import com.bravilin.king.downloader.download.SingleThreadDownloadTask;
import com.bravilin.king.downloader.service.DownloadService;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import app.media.download.core.db.DownloadTaskInfo;
import app.shared.core.common.util.AlertDialogBuilder;
import lib.downloader.common.core.util.Constants;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.NotificationUtils;
import app.shared.core.common.util.StoragePathUtils;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.UserAgentUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiFormatVideoDownloadActivity extends BaseActivity {
    /**
     * Intent extra key holding the JSON string that parseIntentData deserializes into
     * AnalysisResult.
     */
    public static final String EXTRA_DATA = "data";
    public static final String TAG = "MultiFormatVideoDownloa";
    /**
     * SharedPreferences key storing the last chosen index into audioChoice; it is read for the
     * preselected item and read again when the audio dialog is confirmed.
     */
    public static final String AUDIO_CHOICE_INDEX_KEY = "AUDIO_CHOICE_INDEX";
    /**
     * Two labels for the audio choice dialog; index 0 leads to downloadVideo with resolved true,
     * index 1 with resolved false.
     */
    public static String[] audioChoice = new String[]{
            "带音频(自动转码合并)",
            "不带音频(只有视频没有声音)",
    };

    public PlayerView playerView;
    public SimpleExoPlayer player;

    public AnalysisResult analysisResult;
    public TextView audioButton;
    public LinearLayout group1Container;
    public LinearLayout group2Container;
    public TextView copyTextButton;
    public TextView coverButton;
    /**
     * Cover-image download in progress, held so that onDestroy can cancel it.
     */
    public SingleThreadDownloadTask downloadTask;
    /**
     * Null until onServiceConnected runs; downloadAudio and downloadVideo return early while it is
     * null.
     */
    public DownloadService.DownloadBinder downloadBinder;
    public ServiceConnection serviceConnection;
    /**
     * Id returned by startTask for the latest video download, including the -1 and -2 codes;
     * onTaskEvent only handles events whose id equals this or audioTaskId.
     */
    public long videoTaskId;
    /**
     * One dialog shared by audio and video downloads; each new download replaces the reference,
     * and onTaskEvent updates or dismisses whatever it points to.
     */
    public LoadingDialog loadingDialog;
    public long audioTaskId;
    /**
     * Built at most once per activity, so repeated DOWNLOAD_FAIL events do not stack dialogs.
     */
    public AlertDialogBuilder errorDialog;

    /**
     * Shows msg with a button that opens DownloadListActivity with request code 2; used for the -1
     * and -2 results of startTask.
     */
    private void showTipDialog(String msg) {
        new AlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(msg)
                .showMessageCenter()
                .setPositiveButton("前往查看", view -> {
                    Intent intent = new Intent(this, DownloadListActivity.class);
                    startActivityForResult(intent, 2);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Queues the analysis result's audio URL as an AUDIO task, with the cover as image and the
     * text as title. A return of -1 or -2 shows a tip dialog and stops; any other id opens the
     * progress dialog that onTaskEvent drives.
     */
    private void downloadAudio(View view) {
        // Until the service has connected there is no binder to queue the task with.
        if (downloadBinder == null) {
            return;
        }
        DownloadTaskInfo downloadTask = new DownloadTaskInfo();
        downloadTask.setImg(analysisResult.getCover());
        downloadTask.setTitle(analysisResult.getText());
        downloadTask.setAudio(analysisResult.getAudio());
        downloadTask.setMediaType(MediaType.AUDIO);
        long taskId = downloadBinder.startTask(downloadTask);
        // Stored before the checks so that onTaskEvent can match events for this id.
        audioTaskId = taskId;
        if (taskId == -1) {
            showTipDialog("当前下载队列中已经存在一个相同任务");
            return;
        }
        if (taskId == -2) {
            showTipDialog("任务已成功加入后台下载队列");
            return;
        }
        // The dialog's button dismisses it and opens the download list; the download itself
        // continues in the service.
        loadingDialog = new LoadingDialog(this, "正在下载...")
                .setProgressButton("前往下载列表", view1 -> {
                    loadingDialog.dismissAllowingStateLoss();
                    Intent intent = new Intent(this, DownloadListActivity.class);
                    startActivityForResult(intent, 2);
                })
                .show();
    }

    /**
     * Downloads the cover directly with a user-agent header rather than through the service. The
     * button is made unclickable first, so a second tap cannot start a parallel download. Each
     * listener callback switches to the UI thread with runOnUiThread before touching views.
     */
    private void downloadCover(View view) {
        coverButton.setClickable(false);
        coverButton.setText("下载中: 0%");
        Map<String, String> headers = new HashMap<>();
        headers.put("user-agent", UserAgentUtils.getUserAgent(this));
        this.downloadTask = new SingleThreadDownloadTask()
                .download(
                        analysisResult.getCover(),
                        headers,
                        analysisResult.getText(),
                        MediaType.IMAGE,
                        new SingleThreadDownloadTask.SingleThreadDownloadListener() {
                            @Override
                            public void onError(String urlString, Exception e) {
                                runOnUiThread(() -> {
                                    // Only the error path makes the button clickable again so the
                                    // user can retry; after onFinished it stays disabled.
                                    coverButton.setClickable(true);
                                    coverButton.setText("保存封面");
                                    String msg = "图片下载失败";
                                    if (e != null) {
                                        e.printStackTrace();
                                        msg += ": " + e.getMessage();
                                    }
                                    ToastUtils.shortBottomToast(MultiFormatVideoDownloadActivity.this, msg);
                                });
                            }

                            @Override
                            public void onFinished(String urlString, String localFilePath) {
                                runOnUiThread(() -> {
                                    coverButton.setText("封面已保存");
                                    ToastUtils.shortBottomToast(MultiFormatVideoDownloadActivity.this, "图片已保存至" + StoragePathUtils.getAlbumStoragePath(MultiFormatVideoDownloadActivity.this).getDisplayDirName() + "文件夹");
                                });
                            }

                            @Override
                            public void onCancel(String urlString, String msg) {
                                runOnUiThread(() -> {
                                    ToastUtils.shortCommonToast(MultiFormatVideoDownloadActivity.this, msg);
                                });
                            }

                            @Override
                            public void onProgress(String urlString, long percent, String progress, String speed) {
                                runOnUiThread(() -> {
                                    // percent is shown as is; for example, 42 becomes the progress
                                    // label with 42%.
                                    coverButton.setText("下载中: " + percent + "%");
                                });
                            }
                        }
                );
    }

    /**
     * Copies the format's video and audio fields into a VIDEO task, stores resolved as the
     * separate flag, and queues the task. As in downloadAudio, -1 and -2 end in a tip dialog and
     * any other id opens the progress dialog.
     */
    private void downloadVideo(VideoFormat videoFormat, View btnView, boolean resolved) {
        // Until the service has connected nothing is queued, and the format button stays usable.
        if (downloadBinder == null) {
            // Re-enabled because onFormatClick disables the button before calling here on the
            // non-separate path.
            btnView.setEnabled(true);
            return;
        }
        DownloadTaskInfo downloadTask = new DownloadTaskInfo();
        downloadTask.setQuality(videoFormat.getQuality());
        downloadTask.setQualityNote(videoFormat.getQualityNote());

        // resolved comes from the audio choice dialog: true for index 0, and false for index 1 or
        // for formats that are not separate.
        downloadTask.setSeparate(resolved);
        downloadTask.setVideo(videoFormat.getVideo());
        downloadTask.setVext(videoFormat.getVext());
        downloadTask.setVsize(videoFormat.getVsize());

        downloadTask.setAudio(videoFormat.getAudio());
        downloadTask.setAsize(videoFormat.getAsize());
        downloadTask.setAext(videoFormat.getAext());

        downloadTask.setImg(analysisResult.getCover());
        downloadTask.setTitle(analysisResult.getText());
        downloadTask.setMediaType(MediaType.VIDEO);
        long taskId = downloadBinder.startTask(downloadTask);
        // Stored even when negative, so later events are compared against the latest attempt.
        this.videoTaskId = taskId;
        if (taskId == -1) {
            showTipDialog("当前下载队列中已经存在一个相同任务");
            return;
        }
        if (taskId == -2) {
            showTipDialog("任务已成功加入后台下载队列");
            return;
        }
        loadingDialog = new LoadingDialog(this, "正在下载...")
                .setProgressButton("前往下载列表", view1 -> {
                    loadingDialog.dismissAllowingStateLoss();
                    Intent intent = new Intent(this, DownloadListActivity.class);
                    startActivityForResult(intent, 2);
                })
                .show();

    }

    /**
     * Handles a tap on the format at index, which matches the order in which renderFormatButtons
     * created the buttons. Non-VIP users are stopped at 1080p and above with a dialog leading to
     * PayActivity (request code 1). Formats marked separate ask about audio first; all others
     * download straight away.
     */
    private void onFormatClick(View view, int index) {
        VideoFormat videoFormat = analysisResult.getFormats().get(index);
        boolean vip = KingApp.SharedInstance().isVip();
        // Example: 1080 and 1440 are blocked for non-VIP users, while 720 passes. The same
        // threshold shows the VIP badge in renderFormatButtons.
        if (!vip && videoFormat.getQuality() >= 1080) {
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("下载" + videoFormat.getQualityNote() + "版本需要VIP特权，开通会员立享特权！")
                    .setPositiveButton(getString(R.string.to_buy_vip), view1 -> {
                        Intent intent = new Intent(this, PayActivity.class);
                        startActivityForResult(intent, 1);
                    })
                    .setNegativeButton(getString(R.string.reject_to), null)
                    .show();

            return;
        }
        if (Constants.YES.equals(videoFormat.getSeparate())) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("是否同时下载音频？")
                    .setSingleChoiceItems(audioChoice,
                            KingApp.SharedInstance()
                                    .getSharedPreferences()
                                    .getInt(AUDIO_CHOICE_INDEX_KEY, 0),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Each tap is saved immediately with apply, so the choice
                                    // persists even if the dialog is then dismissed without
                                    // confirming.
                                    KingApp.SharedInstance()
                                            .getSharedPreferences()
                                            .edit()
                                            .putInt(AUDIO_CHOICE_INDEX_KEY, which)
                                            .apply();
                                }
                            })
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Reads the choice back from preferences rather than from a captured
                        // variable, since taps only write there.
                        int selection =
                                KingApp.SharedInstance()
                                        .getSharedPreferences()
                                        .getInt(AUDIO_CHOICE_INDEX_KEY, 0);
                        if (selection == 0) {
                            downloadVideo(videoFormat, view, true);
                        }else{
                            downloadVideo(videoFormat, view, false);
                        }
                    })
                    .show();
        } else {
            // Disabled to block repeated taps while queuing; downloadVideo turns it back on only
            // when the binder is missing.
            view.setEnabled(false);
            downloadVideo(videoFormat, view, false);
        }
    }

    /**
     * Returns false when extras are missing, Gson throws or gives no result. A missing EXTRA_DATA
     * falls back to an empty string, which Gson reads as null.
     */
    private boolean parseIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        String jsonString = extras.getString(EXTRA_DATA, "");
        try {
            analysisResult = new Gson().fromJson(jsonString, AnalysisResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            BuglyLog.e(TAG, "数据解析失败", e);
            return false;
        }
        return analysisResult != null;
    }

    /**
     * Builds the preview player. HTTP requests carry the app user agent and may follow redirects
     * between http and https, and no DRM is used. If the result has a top-level video URL, that
     * URL is played directly. Otherwise a format is picked from the list, and when it is separate
     * its video and audio URLs are merged into one source.
     */
    private void initPlayer() {
        playerView.setKeepContentOnPlayerReset(true);

        DefaultHttpDataSourceFactory httpDataSourceFactory =
                new DefaultHttpDataSourceFactory(
                        UserAgentUtils.getUserAgent(this),
                        null /* listener */,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                        true /* allowCrossProtocolRedirects */);
        DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();

        player = new SimpleExoPlayer.Builder(this).build();
        if (TextUtils.isEmpty(analysisResult.getVideo())) {
            // Preview the first format up to 720p, otherwise the last one
            VideoFormat preview = null;
            // Example: qualities 1080, 720, 480 pick 720; qualities 1440, 1080 pick 1080, because
            // no entry breaks the loop and the last one remains.
            for (VideoFormat format : analysisResult.getFormats()) {
                preview = format;
                if (format.getQuality() <= 720) {
                    break;
                }
            }
            // An empty format list leaves preview null, and the method returns before
            // setPlayWhenReady, the error listener and playerView.setPlayer.
            if (preview == null) {
                return;
            }
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)
                    .createMediaSource(Uri.parse(preview.getVideo()));
            if (Constants.YES.equals(preview.getSeparate())) {
                ProgressiveMediaSource audio = new ProgressiveMediaSource.Factory(httpDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(Uri.parse(preview.getAudio()));
                // MergingMediaSource plays the two progressive streams in parallel as one item,
                // giving sound to a video-only stream.
                MediaSource source = new MergingMediaSource(mediaSource, audio);
                player.prepare(source);
            } else {
                player.prepare(mediaSource);
            }
        } else {
            // This is the MediaSource representing the media to be played.
            MediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(httpDataSourceFactory)
                            .setDrmSessionManager(drmSessionManager)
                            .createMediaSource(Uri.parse(analysisResult.getVideo()));

            // Prepare the player with the source.
            player.prepare(mediaSource);
        }
        // Playback starts once the source is prepared; onPause and onResume toggle this same flag.
        player.setPlayWhenReady(true);
        // Playback errors are logged and shown as a toast with the cause's message; the player
        // itself is left as is.
        player.addListener(new Player.EventListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                BuglyLog.e(TAG, error.toString());

                ToastUtils.longCenterToast(MultiFormatVideoDownloadActivity.this, "视频播放异常:" + error.getCause().getMessage());
            }
        });

        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerHideDuringAds(true);
        // The controller hides after 3000 ms without interaction.
        playerView.setControllerShowTimeoutMs(3000);
    }

    /**
     * Inflates one button per format, up to six. Indices 0 to 2 go into group1Container and 3 to 5
     * into group2Container, which is shown only once a fourth format exists. Each button's click
     * passes its index to onFormatClick.
     */
    private void renderFormatButtons() {
        int index = 0;
        boolean vip = KingApp.SharedInstance().isVip();
        for (VideoFormat format : analysisResult.getFormats()) {
            if (index > 5) {
                break;
            }
            View formatView;
            if (index < 3) {
                formatView =
                        getLayoutInflater()
                                .inflate(
                                        R.layout.layout_multi_video_donwload_btn,
                                        group1Container,
                                        false);
                group1Container.addView(formatView);
            } else {
                formatView =
                        getLayoutInflater()
                                .inflate(
                                        R.layout.layout_multi_video_donwload_btn,
                                        group2Container,
                                        false);
                group2Container.addView(formatView);
                group2Container.setVisibility(View.VISIBLE);
            }
            TextView quality = formatView.findViewById(R.id.tv_format_quality);
            TextView
                    size = formatView.findViewById(R.id.tv_format_size);
            TextView vipBadge = formatView.findViewById(R.id.tv_vip_badge);
            // A format whose quality equals Constants.UNKNOWN gets a fixed label, with the quality
            // note as the second line instead of a quality and size.
            if (Constants.UNKNOWN.equals(format.getQuality())) {
                quality.setText("备用下载");
                size.setText(format.getQualityNote());
            } else {
                // Example: quality 720 with note HD gives 720p(HD); an empty note gives just 720p.
                String qualityText = format.getQuality() + "p";
                if (!TextUtils.isEmpty(format.getQualityNote())) {
                    qualityText += "(" + format.getQualityNote() + ")";
                }

                quality.setText(qualityText);

                // The audio size is added only for separate formats, since those download both
                // streams. Example: vsize 10,000,000 and asize 2,000,000 give 12,000,000 bytes,
                // passed with the SI flag set. A total of 0 leaves the size text unset.
                long sizeValue = 0;
                if (format.getVsize() != null) {
                    sizeValue += format.getVsize();
                }
                if (Constants.YES.equals(format.getSeparate()) && format.getAsize() != null) {
                    sizeValue += format.getAsize();
                }
                if (sizeValue > 0) {
                    size.setText(Util.humanReadableBytes(sizeValue, true));
                }
            }
            if (!vip && format.getQuality() >= 1080) {
                vipBadge.setVisibility(View.VISIBLE);
            }
            // Copied into a final local because the lambda cannot capture the changing index.
            final int tempIndex = index;
            formatView.setOnClickListener(view -> onFormatClick(view, tempIndex));
            index += 1;
        }
    }

    /**
     * Receives download events on the main thread and ignores events for other tasks. Progress
     * events update the dialog only while it is visible; status events show a toast and may close
     * the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(DownloadTaskEvent taskEvent) {
        if (taskEvent.getTaskId() == this.videoTaskId || taskEvent.getTaskId() == this.audioTaskId) {
            if (DownloadTaskEvent.EVENT_TYPE_PROGRESS.equals(taskEvent.getEventType())) {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.updateProgress(taskEvent.getProgress());
                    loadingDialog.updateDetailProgress(taskEvent.getSpeed(), taskEvent.getProgressDetail());
                }
            } else if (DownloadTaskEvent.EVENT_TYPE_STATUS.equals(taskEvent.getEventType())) {
                switch (taskEvent.getTaskStatus()) {
                    case COMPLETE: {
                        // Comparing with audioTaskId decides which save folder is named: the audio
                        // directory or the album storage path.
                        String message = taskEvent.getTaskId() == audioTaskId ? "音频已保存至" + StoragePathUtils.getAudioDir().getDisplayDirName() + "文件夹" : "视频已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹";
                        ToastUtils.shortBottomToast(this, message);
                        loadingDialog.dismissAllowingStateLoss();
                        break;
                    }
                    case FAIL: {
                        String label = taskEvent.getTaskId() == audioTaskId ? "音频" : "视频";
                        String message = label + "下载失败: " + taskEvent.getFailReason();
                        ToastUtils.shortBottomToast(this, message);
                        loadingDialog.dismissAllowingStateLoss();
                        break;
                    }
                    case DELETE: {
                        // Cancellation only shows a toast; the loading dialog is left open.
                        ToastUtils.shortBottomToast(this, "已取消下载");
                        break;
                    }
                    case DOWNLOAD_FAIL: {
                        loadingDialog.dismissAllowingStateLoss();
                        if (errorDialog == null) {
                            // The dialog's button opens the download list and finishes this
                            // activity.
                            errorDialog = new AlertDialogBuilder(this)
                                    .setTitle("温馨提示")
                                    .setMessage("视频下载失败，前往下载列表查看原因/重试?")
                                    .setPositiveButton("立即前往", view -> {
                                        Intent intent = new Intent(this, DownloadListActivity.class);
                                        startActivityForResult(intent, 2);
                                        finish();
                                    })
                                    .show();
                        }
                        break;
                    }
                }
            }


        }
    }

    /**
     * Sets up the toolbar buttons, then parses the intent. If parsing fails, only a dialog that
     * finishes the activity is shown. The method then returns before the player, the buttons, the
     * EventBus registration and the service bind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_format_video_download);
        setupToolbar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.btn_action_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(view -> {
            Intent intent = new Intent(this, DownloadListActivity.class);
            startActivity(intent);
        });

        if (!parseIntentData()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", view -> finish())
                    .show();
            return;
        }

        playerView = findViewById(R.id.player);

        TextView overseasTipView = findViewById(R.id.overseas_tip);
        group1Container = findViewById(R.id.multi_format_btn_group_1);
        group2Container = findViewById(R.id.multi_format_btn_group_2);
        copyTextButton = findViewById(R.id.btn_copy_text);

        TextView savePathAnswer = findViewById(R.id.faq_save_path_answer);
        savePathAnswer.setText("默认保存到手机相册，如果手机相册里找不到，请使用文件管理器，到" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "目录中查看。");

        TextView audioPathAnswer = findViewById(R.id.faq_save_audio_path_answer);
        audioPathAnswer.setText("音频文件保存目录: " + StoragePathUtils.getAudioDir().getDisplayDirName());

        initPlayer();

        // getOverseas is compared through Integer.valueOf(1).equals, so a null value simply leaves
        // the tip hidden.
        if (Integer.valueOf(1).equals(analysisResult.getOverseas())) {
            overseasTipView.setVisibility(View.VISIBLE);
        }

        coverButton = findViewById(R.id.btn_download_cover);
        // The cover, audio and copy buttons are shown only when the matching field is non-empty.
        if (!TextUtils.isEmpty(analysisResult.getCover())) {
            coverButton.setVisibility(View.VISIBLE);
        }
        coverButton.setOnClickListener(view -> {
            downloadCover(view);
        });

        audioButton = findViewById(R.id.btn_download_audio);
        if (!TextUtils.isEmpty(analysisResult.getAudio())) {
            audioButton.setVisibility(View.VISIBLE);
        }
        audioButton.setOnClickListener(view -> {
            downloadAudio(view);
        });


        if (!TextUtils.isEmpty(analysisResult.getText())) {
            copyTextButton.setVisibility(View.VISIBLE);
            // Shows the full text in a dialog whose button copies it to the clipboard.
            copyTextButton.setOnClickListener(view -> {
                (new AlertDialogBuilder(this))
                        .setMessage(analysisResult.getText())
                        .showMessageCenter()
                        .setPositiveButton("复制", button -> {
                            ClipBoardUtil.setClipBoardText(this, analysisResult.getText());
                            ToastUtils.shortBottomToast(this, "标题已复制");
                        })
                        .show(true);

            });
        }

        renderFormatButtons();

        // Events for the progress dialog are delivered on the main thread through the onTaskEvent
        // method.
        EventBus.getDefault().register(this);


        // onServiceDisconnected leaves downloadBinder unchanged.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // downloadBinder is set only here, once the asynchronous bind completes. The
                // download methods do nothing while it is null.
                downloadBinder = (DownloadService.DownloadBinder) iBinder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // serviceConnection.
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);
        NotificationUtils.startForegroundService(this, DownloadService.class);
    }

    /**
     * Releases the player, cancels any cover download and unbinds. Each step checks for null, so
     * the early return in onCreate leaves nothing to undo for these fields. The EventBus
     * unregister is called in every case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Pauses preview playback while the activity is in the background without releasing the
     * player.
     */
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
            player.setPlayWhenReady(true);
        }
    }

}
