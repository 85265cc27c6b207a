/*
 * Shows one parsed media result, plays its video, and lets the user save the video or the cover,
 * or copy the title or video address. onCreate first turns the JSON extra into analysisResult;
 * only if that works does it set up the player, the buttons, the EventBus subscription and the
 * binding to DownloadService. A video with a remote URL is queued through the bound service, and
 * the returned id is kept in taskId so that onTaskEvent can follow that task's broadcasts. A video
 * without a URL is a local file at getVideoPath, which is copied into the album on a background
 * thread behind login and daily-quota checks. The cover is fetched directly with
 * SingleThreadDownloadTask, whose callbacks update the cover button.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.FileUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AnalysisResult;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.msg.DownloadTaskEvent;
import com.bravilin.king.downloader.download.SingleThreadDownloadTask;
import com.bravilin.king.downloader.service.DownloadService;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import app.media.download.core.db.DownloadTaskInfo;
import app.shared.core.common.usage.UsageLimiter;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.NotificationUtils;
import app.shared.core.common.util.AlertDialogBuilder;
import app.shared.core.common.util.UserAgentUtils;
import app.shared.core.common.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 单视频下载
 */
public class SingleVideoDownloadActivity extends BaseActivity {
    /**
     * Tag for the BuglyLog entries written when the intent data cannot be parsed and when the
     * player reports an error.
     */
    public static final String TAG = "SingleVideoDownloadActi";

    // 包含分析结果
    public static final String EXTRA_DATA = "data";
    /**
     * Extra key for the page that opened this screen; a missing value is read as "", and only "wx"
     * changes the FAQ text in onCreate.
     */
    public static final String SOURCE_PAGE_FLAG = "source_page_flag";

    public PlayerView playerView;

    public SimpleExoPlayer player;

    /**
     * Parsed from the EXTRA_DATA JSON by readIntentData; every later step runs only when this is
     * non-null. An empty getVideo() switches both playback and saving to the local getVideoPath
     * file.
     */
    public AnalysisResult analysisResult;

    public TextView downloadVideoButton;
    public TextView downloadCoverButton;
    public TextView copyTextButton;

    public CheckBox modifyMd5CheckBox;

    /**
     * Holds only the cover download; onDestroy cancels it if it is still set.
     */
    public SingleThreadDownloadTask downloadTask;
    /**
     * Null until onServiceConnected runs; downloadVideo returns silently while it is null.
     */
    public DownloadService.DownloadBinder downloadService;
    public ServiceConnection serviceConnection;
    public LoadingDialog downloadProgressDialog;

    /**
     * Id returned by the last startTask call (0 before any call); onTaskEvent ignores events whose
     * id differs.
     */
    public long taskId;

    public String sourcePageFlag;

    /**
     * Created on the first DOWNLOAD_FAIL and then kept, so later failures of the same task do not
     * stack a second dialog.
     */
    public AlertDialogBuilder warningDialog;

    /**
     * Enforces login and the daily free-save count, and only on the local-file save path.
     */
    public UsageLimiter usageLimiter = new UsageLimiter();

    /**
     * 保存封面
     */
    private void downloadCover(View view) {
        // The button stays disabled during the download so repeated taps cannot start a second
        // task. Only onError turns it back on; after a finish or a cancel it stays disabled.
        downloadCoverButton.setEnabled(false);
        downloadCoverButton.setText("下载中: 0%");

        // Sends the same user agent that initPlayer uses for playback.
        Map<String, String> headers = new HashMap<>();
        headers.put("user-agent", UserAgentUtils.getUserAgent(this));
        // Each callback posts its view work through runOnUiThread, so the button and toasts are
        // touched only on the main thread, whichever thread calls back.
        downloadTask = new SingleThreadDownloadTask()
                .download(analysisResult.getCover(), headers, analysisResult.getText(), MediaType.IMAGE, new SingleThreadDownloadTask.SingleThreadDownloadListener() {
                    @Override
                    public void onProgress(String url, long percent, String progress, String speed) {
                        runOnUiThread(() -> {
                            // For example, percent 42 gives the label "下载中: 42%".
                            downloadCoverButton.setText("下载中: " + percent + "%");
                        });
                    }

                    @Override
                    public void onCancel(String url, String reason) {
                        // Only shows the reason; the button keeps its last progress label and
                        // stays disabled.
                        runOnUiThread(() -> {
                            ToastUtils.shortCommonToast(SingleVideoDownloadActivity.this, reason);
                        });
                    }

                    @Override
                    public void onFinished(String url, String path) {
                        runOnUiThread(() -> {
                            downloadCoverButton.setText("封面已保存");
                            ToastUtils.shortBottomToast(SingleVideoDownloadActivity.this, "图片已保存至" + StoragePathUtils.getAlbumStoragePath(SingleVideoDownloadActivity.this).getDisplayDirName() + "文件夹");
                        });
                    }

                    @Override
                    public void onError(String url, Exception exc) {
                        runOnUiThread(() -> {
                            downloadCoverButton.setEnabled(true);
                            downloadCoverButton.setText("保存封面");
                            String text = "图片下载失败";
                            // With a null exception the generic failure text is shown; otherwise
                            // the message is appended to it.
                            if (exc != null) {
                                exc.printStackTrace();
                                text = "图片下载失败: " + exc.getMessage();
                            }
                            ToastUtils.shortBottomToast(SingleVideoDownloadActivity.this, text);
                        });
                    }
                });
    }

    /**
     * 保存视频
     */
    private void downloadVideo(View view) {
        // No remote URL, so the video already exists locally at getVideoPath and saving means
        // copying it into the album. Login is checked before the quota, so a user who is not
        // logged in sees the login dialog rather than the VIP one.
        if (TextUtils.isEmpty(analysisResult.getVideo())) {
            if (KingApp.SharedInstance().getAuthContext() == null) {
                usageLimiter.showLoginDialog(this);
                return;
            }

            if (usageLimiter.isFreeTimeUseUp()) {
                usageLimiter.showVipDialog(this, "今天的免费保存次数已经用完了，开通会员无限制保存哦~");
                return;
            }

            // Disabled before the copy starts and enabled again only if it fails, so one tap gives
            // at most one copy.
            downloadVideoButton.setEnabled(false);
            ToastUtils.showLoadingDialog(this, "正在保存...");
            // The file copy runs on a worker thread, and its result is handed back to the main
            // thread for the dialog and toasts.
            new Thread(() -> {
                // The target name is derived from the source path with an mp4 extension, so the
                // same source maps to the same album file each time.
                File f = new File(StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(), MediaFileUtils.filenameGenerate(analysisResult.getVideoPath(), "mp4"));
                // An existing target counts as success without copying, and it still adds one to
                // the used count below.
                boolean completed = f.exists() || FileUtils.copy(new File(analysisResult.getVideoPath()), f);

                runOnUiThread(() -> {
                    ToastUtils.closeLoadingDialog();
                    if (completed) {
                        downloadVideoButton.setText("视频已保存到相册");
                        ToastUtils.shortBottomToast(this, "视频已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹");
                        MediaFileUtils.notifyImageInsert(this, f);
                        // 更新已使用次数
                        usageLimiter.updateUsedTime();
                    } else {
                        downloadVideoButton.setEnabled(true);
                        ToastUtils.shortBottomToast(this, "视频保存失败,请反馈给客服");
                    }
                });
            }).start();

            return;
        }
        // Until the service has connected there is no binder to queue the task with.
        if (downloadService == null) {
            return;
        }
        // Disabled until a FAIL, DOWNLOAD_FAIL or DELETE event for this task turns it back on, or
        // the service reports the same task already queued.
        downloadVideoButton.setEnabled(false);
        // This local shadows the field of the same name; the field keeps only the cover task that
        // onDestroy cancels.
        DownloadTaskInfo downloadTask = new DownloadTaskInfo();
        downloadTask.setMediaType(MediaType.VIDEO);
        downloadTask.setTitle(analysisResult.getText());
        downloadTask.setImg(analysisResult.getCover());
        downloadTask.setVideo(analysisResult.getVideo());
        downloadTask.setSeparate(false);
        downloadTask.setModifyMd5(modifyMd5CheckBox.isChecked());
        // startTask returns -1 for a task already queued and -2 for a task put in the background
        // queue. Neither case opens the progress dialog. Any other value is kept so that onTaskEvent can
        // match later broadcasts to this task.
        taskId = downloadService.startTask(downloadTask);
        if (taskId == -1L) {
            // No event of this screen will carry the id of the task already queued.
            downloadVideoButton.setEnabled(true);
            showWarningDialog("当前下载队列中已经存在一个相同任务");
            return;
        }
        if (taskId == -2L) {
            showWarningDialog("任务已成功加入后台下载队列");
            return;
        }
        // The dialog is dismissed by the first status event for taskId in onTaskEvent, or when the
        // user leaves for the download list.
        downloadProgressDialog = new LoadingDialog(this, "正在下载...")
                .setProgressButton("前往下载列表", view1 -> {
                    downloadProgressDialog.dismissAllowingStateLoss();
                    startActivity(new Intent(this, DownloadListActivity.class));
                })
                .show();
    }

    /**
     * Returns false when there are no extras, when the JSON maps to null (as Gson does for an
     * empty string), or when parsing throws. The source flag is read either way.
     */
    private boolean readIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }
        String json = bundle.getString(EXTRA_DATA, "");
        sourcePageFlag = bundle.getString(SOURCE_PAGE_FLAG, "");
        try {
            analysisResult = new Gson().fromJson(json, AnalysisResult.class);
            return analysisResult != null;
        } catch (Exception e) {
            e.printStackTrace();
            BuglyLog.e(TAG, "数据解析失败");
            return false;
        }
    }

    /**
     * A remote URL is streamed over HTTP with the app's user agent. Otherwise a file URI built
     * from getVideoPath is read through DefaultDataSourceFactory, which also handles local files.
     */
    private void initPlayer() {
        playerView.setKeepContentOnPlayerReset(true);
        String userAgent = UserAgentUtils.getUserAgent(this);
        ProgressiveMediaSource mediaSource;
        if (!TextUtils.isEmpty(analysisResult.getVideo())) {
            Uri uri = Uri.parse(analysisResult.getVideo());
            // Arguments: no transfer listener, the default (8000 ms) connect and read timeouts, and
            // redirects between http and https allowed.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                    DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(DrmSessionManager.getDummyDrmSessionManager())
                    .createMediaSource(uri);
        } else {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);
            mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.fromFile(new File(analysisResult.getVideoPath())));
        }

        // Prepared and set to play at once; onPause and onResume then toggle playWhenReady to
        // pause and resume it with the screen.
        player = new SimpleExoPlayer.Builder(this).build();
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                BuglyLog.e(TAG, error.toString());
                // Shows the message of the error's cause in a long centered toast, in addition to
                // the log entry.
                ToastUtils.longCenterToast(SingleVideoDownloadActivity.this, "视频播放异常:" + error.getCause().getMessage());
            }
        });
        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerHideDuringAds(true);
        // The controls hide after 3000 ms without interaction, and also when the video is tapped.
        playerView.setControllerShowTimeoutMs(3000);
    }

    /**
     * Used for the duplicate-task and background-queue results of startTask; its positive button
     * opens the download list with request code 2.
     */
    private void showWarningDialog(String reason) {
        new AlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(reason)
                .showMessageCenter()
                .setPositiveButton("前往查看", view -> {
                    startActivityForResult(new Intent(this, DownloadListActivity.class), 2);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 下载状态更新回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(DownloadTaskEvent event) {
        // Broadcasts for any other task are ignored, so several screens can share the bus.
        if (event.getTaskId() == taskId) {
            if (DownloadTaskEvent.EVENT_TYPE_PROGRESS.equals(event.getEventType())) {
                if (downloadProgressDialog != null && downloadProgressDialog.isVisible()) {
                    downloadProgressDialog.updateProgress(event.getProgress());
                    downloadProgressDialog.updateDetailProgress(event.getSpeed(), event.getProgressDetail());
                }
            } else if (DownloadTaskEvent.EVENT_TYPE_STATUS.equals(event.getEventType())) {
                // Any status event closes the progress dialog first; the status then decides the
                // state of the button.
                if (downloadProgressDialog != null && downloadProgressDialog.isVisible()) {
                    downloadProgressDialog.dismissAllowingStateLoss();
                }
                switch (event.getTaskStatus()) {
                    // The button is enabled again for a retry; choosing to go to the list also
                    // closes this screen.
                    case DOWNLOAD_FAIL: {
                        downloadVideoButton.setEnabled(true);
                        if (warningDialog == null) {
                            warningDialog = new AlertDialogBuilder(this)
                                    .setTitle("温馨提示")
                                    .setMessage("视频下载失败，前往下载列表查看原因/重试?")
                                    .setPositiveButton("立即前往", view -> {
                                        startActivity(new Intent(this, DownloadListActivity.class));
                                        finish();
                                    })
                                    .show();
                        }
                        break;
                    }
                    case FAIL:
                        downloadVideoButton.setEnabled(true);
                        ToastUtils.shortBottomToast(this, "视频下载失败: " + event.getFailReason());
                        break;
                    case DELETE:
                        downloadVideoButton.setEnabled(true);
                        ToastUtils.shortBottomToast(this, "已取消下载");
                        break;
                    // The button stays disabled and now shows the saved label, so the same video
                    // cannot be queued again from here.
                    case COMPLETE:
                        downloadVideoButton.setText("视频已保存到相册");
                        ToastUtils.shortBottomToast(this, "视频已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹");
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video_download);

        // 配置返回按钮
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(view -> {
            onBackPressed();
        });
        findViewById(R.id.btn_action).setOnClickListener(view -> {
            startActivity(new Intent(this, DownloadListActivity.class));
        });

        // On failure onCreate returns before the player, the EventBus subscription and the service
        // connection are created, so player and serviceConnection stay null for onDestroy.
        if (!readIntentData()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", view -> finish())
                    .show();
            return;
        }

        playerView = findViewById(R.id.player);
        TextView overSeasTipTextView = findViewById(R.id.overseas_tip);
        downloadVideoButton = findViewById(R.id.btn_download_video);
        downloadCoverButton = findViewById(R.id.btn_download_cover);
        copyTextButton = findViewById(R.id.btn_copy_text);

        // MD5
        modifyMd5CheckBox = findViewById(R.id.modify_md5);

        // FAQ
        TextView faqQuestion = findViewById(R.id.faq_save_path_question);
        TextView faqAnswer = findViewById(R.id.faq_save_path_answer);
        // The "wx" source gets advice about incomplete cached videos; every other source gets the
        // save-location answer with the album folder name.
        if ("wx".equals(sourcePageFlag)) {
            faqQuestion.setText("视频号视频不完整？");
            faqAnswer.setText("遇到这种情况，说明没有在微信视频号里完整播放该视频，即没有完整缓存，请返回视频号完整播放该视频。");
        } else {
            faqQuestion.setText("视频保存到哪了？");
            faqAnswer.setText("默认保存到手机相册，如果手机相册里找不到，请使用文件管理器，到" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "目录中查看。");
        }

        // 初始化播放器
        initPlayer();

        // 展示仅限海外用户
        if (Integer.valueOf(1).equals(analysisResult.getOverseas())) {
            overSeasTipTextView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(analysisResult.getCover())) {
            downloadCoverButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(analysisResult.getText())) {
            copyTextButton.setVisibility(View.VISIBLE);
            copyTextButton.setOnClickListener(view -> {
                new AlertDialogBuilder(this)
                        .setMessage(analysisResult.getText())
                        .showMessageCenter()
                        .setPositiveButton("复制", button -> {
                            ClipBoardUtil.setClipBoardText(this, analysisResult.getText());
                            ToastUtils.shortBottomToast(this, "标题已复制");
                        })
                        .show(true);
            });
        }

        downloadVideoButton.setOnClickListener(this::downloadVideo);

        downloadCoverButton.setOnClickListener(this::downloadCover);

        TextView copyVideoUrlButton = findViewById(R.id.copy_video_url);
        // Local videos have no address to copy, so that button is hidden.
        if (TextUtils.isEmpty(analysisResult.getVideo())) {
            copyVideoUrlButton.setVisibility(View.GONE);
        } else {
            copyVideoUrlButton.setOnClickListener(view -> {
                ClipBoardUtil.setClipBoardText(this, analysisResult.getVideo());
                ToastUtils.shortBottomToast(this, "视频地址已复制");
            });
        }

        EventBus.getDefault().register(this);

        // Only the connect callback stores the binder; a disconnect leaves downloadService as it
        // was.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloadService = (DownloadService.DownloadBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Binds to get the binder for startTask, and also starts the service in the foreground
        // through NotificationUtils.
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);
        NotificationUtils.startForegroundService(this, DownloadService.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early because the intent data could not be read.
        if (player != null) {
            player.release();
        }

        if (downloadTask != null) {
            downloadTask.cancel();
        }

        // Null when onCreate returned early, in which case no service was bound and no unbind is
        // needed.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback while the screen is hidden; onResume resumes it.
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
