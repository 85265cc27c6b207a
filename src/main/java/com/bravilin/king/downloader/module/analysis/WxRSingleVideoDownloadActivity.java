/*
 * Plays one video given as the starting intent's data URI and lets a signed-in user copy it into
 * the gallery, subject to the usage counter in UsageLimiter. onCreate reads the URI with
 * parseIntentUri. If the URI is absent, it shows a dialog and returns before any view or player
 * setup. Otherwise it builds the player in initPlayer and wires saveVideo to the download button.
 * saveVideo copies on a background thread, posts the outcome back to the UI thread and records a
 * use only on success.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;

import app.shared.core.common.usage.UsageLimiter;
import app.media.download.core.util.GalleryHelper;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.UserAgentUtils;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class WxRSingleVideoDownloadActivity extends BaseActivity {

    public static final String TAG = WxRSingleVideoDownloadActivity.class.getSimpleName();

    public Uri videoUri;
    public PlayerView playerView;
    public SimpleExoPlayer player;

    public TextView downloadButton;
    public CheckBox md5CheckBox;

    public GalleryHelper fileHelper;
    public UsageLimiter vipDialogHelper = new UsageLimiter();

    /**
     * Returns false when the intent carries no data URI, and onCreate then stops its setup.
     */
    private boolean parseIntentUri() {
        videoUri = getIntent().getData();
        if (videoUri == null) {
            return false;
        }
        return true;
    }

    private void saveVideo(View view) {
        // Gates run in order: with no auth context the login dialog shows, and once the free uses
        // are spent the VIP prompt shows.
        if (KingApp.SharedInstance().getAuthContext() == null) {
            vipDialogHelper.showLoginDialog(this);
            return;
        }
        if (vipDialogHelper.isFreeTimeUseUp()) {
            vipDialogHelper.showVipDialog(this, "今天的免费保存次数已经用完了，开通会员无限制保存哦~");
            return;
        }
        // Disabled before the thread starts so repeated taps cannot start parallel copies; it is
        // re-enabled only if the copy fails.
        downloadButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在保存...");
        new Thread(() -> {
            // The filename is generated from the URI with an mp4 extension, and a non-null result
            // from copyUriToCameraDir means the file was saved.
            String videoFilename = MediaFileUtils.filenameGenerate(videoUri.toString(), "mp4");
            boolean result = fileHelper.copyUriToCameraDir(videoFilename, videoUri, MediaType.VIDEO, null) != null;
            runOnUiThread(() -> {
                ToastUtils.closeLoadingDialog();
                if (result) {
                    downloadButton.setText("视频已保存到相册");
                    ToastUtils.shortBottomToast(this, "视频已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹");
                    // The counter advances only after a successful save, so a failed copy does not
                    // use up a free save.
                    vipDialogHelper.updateUsedTime();
                } else {
                    downloadButton.setEnabled(true);
                    ToastUtils.shortBottomToast(this, "视频保存失败,请反馈给客服");
                }
            });
        }).start();
    }

    private void initPlayer() {
        // Keeps the last frame on screen when the player is reset.
        this.playerView.setKeepContentOnPlayerReset(true);
        String userAgent = UserAgentUtils.getUserAgent(this);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // DefaultDataSourceFactory covers content and file URIs as well as network ones, and
        // network requests carry the app's user agent. The progressive source reads the video as
        // one file.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                .createMediaSource(videoUri);
        this.player = new SimpleExoPlayer.Builder(this).build();
        this.player.prepare(mediaSource);
        // Playback starts as soon as the source is prepared.
        this.player.setPlayWhenReady(true);
        this.player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                BuglyLog.e(WxRSingleVideoDownloadActivity.TAG, error.toString());
                ToastUtils.longCenterToast(WxRSingleVideoDownloadActivity.this, "视频播放异常:" + error.getCause().getMessage());
            }
        });
        this.playerView.setPlayer(this.player);
        this.playerView.setUseController(true);
        this.playerView.setControllerAutoShow(true);
        this.playerView.setControllerHideOnTouch(true);
        this.playerView.setControllerHideDuringAds(true);
        // The controller hides after 3 seconds (3 * 1000 ms) without interaction.
        this.playerView.setControllerShowTimeoutMs(3 * 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener((v) -> {
            startActivity(new Intent(this, DownloadListActivity.class));
        });
        if (!parseIntentUri()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", (v) -> finish())
                    .show();
            return;
        }
        this.fileHelper = new GalleryHelper(this);
        this.playerView = findViewById(R.id.player);
        this.downloadButton = findViewById(R.id.btn_download_video);
        this.md5CheckBox = findViewById(R.id.modify_md5);
        TextView questionTextView = findViewById(R.id.faq_save_path_question);
        TextView answerTextView = findViewById(R.id.faq_save_path_answer);
        questionTextView.setText("视频号视频不完整？");
        answerTextView.setText("遇到这种情况，说明没有在微信视频号里完整播放该视频，即没有完整缓存，请返回视频号完整播放该视频。");
        initPlayer();
        this.downloadButton.setOnClickListener(this::saveVideo);
        findViewById(R.id.copy_video_url).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is null when onCreate returned early for a missing URI.
        if (this.player != null) {
            this.player.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback while the activity is in the background and resumes it in onResume; the
        // null check covers the early-return case.
        if (this.player != null) {
            this.player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.player != null) {
            this.player.setPlayWhenReady(true);
        }
    }
}
