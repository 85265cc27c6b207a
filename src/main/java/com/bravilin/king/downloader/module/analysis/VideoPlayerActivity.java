/*
 * Plays one video, given as a local path or a URL in the intent extras, with ExoPlayer, and adds
 * swipe-to-seek, a fullscreen toggle and a playback-speed menu over the player view. onCreate
 * reads the extras and stops with a dialog if neither value is set; otherwise initPlayer picks a
 * media source from the URL's form, builds and starts the player, and wires every listener. The
 * state listener fills duration and msPerPixel, and the touch listener reads them to turn a swipe
 * into a seek. The fullscreen buttons set the fullscreen flag, which onConfigurationChanged reads,
 * and onDestroy releases the player.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;

import com.blankj.utilcode.util.ScreenUtils;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.AlertDialogBuilder;
import app.shared.core.common.util.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoPlayerActivity extends BaseActivity {

    /**
     * Tag for the crash-report log lines written on playback errors.
     */
    public static final String TAG = "VideoPlayerActivity";

    /**
     * Extra read by readIntentData; initPlayer uses the path only when no URL extra is set.
     */
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_VIDEO_URL = "video_url";

    public PlayerView playerView;
    /**
     * Stays null when readIntentData fails, because initPlayer is never reached.
     */
    public SimpleExoPlayer player;

    public String videoUrl;
    public String videoPath;

    /**
     * Zero until the first STATE_READY; the state listener then stores player.getDuration(), which
     * may be C.TIME_UNSET.
     */
    public long duration;
    /**
     * Milliseconds of media per screen pixel, so a swipe across the full screen width spans the
     * whole duration.
     */
    public double msPerPixel;

    // 记录初始按压坐标
    public int touchStartX;
    public int touchStartY;

    public ImageButton fullscreenEnterButton;
    public ImageButton fullscreenExitButton;
    /**
     * Set only by the two fullscreen buttons and read by onConfigurationChanged; a rotation into
     * landscape calls enterFullscreen without setting it.
     */
    public boolean fullscreen;

    public ImageButton speedButton;

    /**
     * The URL form is checked first in initPlayer, so an intent carrying both extras plays the
     * URL.
     */
    public static Intent urlIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        return intent;
    }

    public static Intent pathIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, path);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);
        setupToolbar(findViewById(R.id.toolbar));

        // Playback needs a non-empty path or URL; without one the dialog's button finishes the
        // activity, and playerView and player stay null.
        if (!readIntentData()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", v -> finish())
                    .show();
            return;
        }

        playerView = findViewById(R.id.player);

        initPlayer();
    }

    /**
     * Returns false when there are no extras at all or both strings are empty; missing keys read
     * as "" rather than null.
     */
    private boolean readIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        videoPath = extras.getString(EXTRA_VIDEO_PATH, "");
        videoUrl = extras.getString(EXTRA_VIDEO_URL, "");
        return !TextUtils.isEmpty(videoPath) ||
                !TextUtils.isEmpty(videoUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 横屏事件
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !fullscreen) {
            enterFullscreen();
        } else if (!fullscreen) {
            exitFullscreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate returned before initPlayer built the
        // player.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initPlayer() {
        String userAgent = Util.getUserAgent(this, getString(R.string.google));

        // LinkedHashMap keeps insertion order, so the speed options appear from 0.75 up to 2.
        Map<Float, Integer> playerSpeedMap = new LinkedHashMap<>();

        BaseMediaSource mediaSource;

        boolean showSpeed;

        if (!TextUtils.isEmpty(videoUrl) && videoUrl.startsWith("rtmp://")) {
            RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();

            mediaSource =
                    new ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                            .createMediaSource(Uri.parse(videoUrl));
            showSpeed = false;
        } else if (!TextUtils.isEmpty(videoUrl) && "m3u8".equals(MediaFileUtils.getUrlExtension(videoUrl))) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(videoUrl));
            showSpeed = false;
        } else {
            DataSource.Factory dataSourceFactory;
            if (!TextUtils.isEmpty(videoUrl)) {
                // Uses the default (8000 ms) connect and read timeouts, and the final true allows
                // redirects that switch between http and https.
                dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
                // 网络视频Url可以使用DRM
                DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setDrmSessionManager(drmSessionManager)
                                .createMediaSource(Uri.parse(videoUrl));
            } else {
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
                dataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);
                // 本地路径
                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(Uri.parse(videoPath));
            }

            showSpeed = true;
        }

        player = new SimpleExoPlayer.Builder(this).build();

        player.prepare(mediaSource);
        player.setPlayWhenReady(true);

        // The listener is added after prepare; the first READY it receives fills duration and the
        // seek scale.
        player.addListener(new Player.EventListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                BuglyLog.e(TAG, error.toString());
                ToastUtils.longCenterToast(VideoPlayerActivity.this, "视频播放异常:" + error.getMessage());
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // Duration and the seek scale are taken once, at the first READY state. With
                    // getDuration() 600000 and getScreenWidth() 1080 this gives about 555.6 ms per
                    // pixel, and a 500 ms clip about 0.46.
                    if (duration == 0) {
                        duration = player.getDuration();
                        msPerPixel = (double) duration / ScreenUtils.getScreenWidth();
                    }
                }
            }
        });

        // ACTION_DOWN records the start point and shows the controls; ACTION_UP turns a mostly
        // horizontal move of more than 10 px into a seek. The listener returns true, so it
        // consumes each event.
        playerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) event.getRawX();
                    touchStartY = (int) event.getRawY();
                    playerView.showController();
                    break;
                case MotionEvent.ACTION_UP:
                    // 结束按压
                    int distanceX = (int) event.getRawX() - touchStartX;
                    int distanceY = (int) event.getRawY() - touchStartY;

                    boolean horizontalSlide = Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 10;

                    // A stream of unknown length (C.TIME_UNSET, e.g. live) is not moved by a swipe.
                    if (horizontalSlide && this.duration != C.TIME_UNSET) {
                        // 水平滑动，快进/快退
                        long position = player.getCurrentPosition() + (long) (msPerPixel * distanceX);
                        long targetProgress;
                        if (position < 0) {
                            targetProgress = 0;
                        } else {
                            targetProgress = Math.min(position, this.duration);
                        }
                        player.seekTo(targetProgress);
                    }

                    break;
            }
            return true;
        });

        // Shows this audio icon when the media has no picture to draw.
        playerView.setDefaultArtwork(getResources().getDrawable(R.drawable.ic_baseline_audiotrack_24));
        playerView.setUseArtwork(true);
        playerView.setPlayer(player);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerHideDuringAds(true);
        // The controls hide after 3 seconds without interaction.
        playerView.setControllerShowTimeoutMs(3000);

        // Both buttons are looked up inside the player view's controller layout, so they exist
        // only if that layout defines these ids.
        fullscreenEnterButton = playerView.findViewById(R.id.exo_fullscreen_enter);
        fullscreenExitButton = playerView.findViewById(R.id.exo_fullscreen_exit);

        fullscreenEnterButton.setOnClickListener(v -> {
            enterFullscreen();
            fullscreen = true;
        });
        fullscreenExitButton.setOnClickListener(v -> {
            exitFullscreen();
            fullscreen = false;
        });

        // The field is declared after this method, and this assignment must come before the speed
        // button's click listener can run.
        speedSelectLayout = playerView.findViewById(R.id.player_speed_select);

        speedButton = playerView.findViewById(R.id.exo_player_speed);
        speedButton.setOnClickListener(v -> {
            if (speedSelectLayout.getVisibility() == View.VISIBLE) {
                speedSelectLayout.setVisibility(View.GONE);
            } else {
                speedSelectLayout.setVisibility(View.VISIBLE);
            }
        });

        // The speed button is only ever made visible here; this code never hides it.
        if (showSpeed) {
            speedButton.setVisibility(View.VISIBLE);
        }

        playerSpeedMap.put(0.75f, R.drawable.ic_player_speed_075);
        playerSpeedMap.put(1f, R.drawable.ic_speed_player);
        playerSpeedMap.put(1.25f, R.drawable.ic_player_speed_125);
        playerSpeedMap.put(1.5f, R.drawable.ic_player_speed_15);
        playerSpeedMap.put(2f, R.drawable.ic_player_speed_20);

        // Clearing first leaves exactly the five options built below in the menu.
        speedSelectLayout.removeAllViews();

        for (Map.Entry<Float, Integer> entry : playerSpeedMap.entrySet()) {
            View optionView = getLayoutInflater().inflate(R.layout.layout_player_speed_select_text,
                    speedSelectLayout, false);
            ((TextView) optionView.findViewById(R.id.tv_speed_select))
                    .setText(entry.getKey() + "X");
            optionView.setOnClickListener(v -> {
                // Changes only the speed, which stays in effect for the rest of playback.
                PlaybackParameters newParameters = new PlaybackParameters(entry.getKey());
                player.setPlaybackParameters(newParameters);
                speedButton.setImageResource(entry.getValue());
                speedSelectLayout.setVisibility(View.GONE);
            });
            speedSelectLayout.addView(optionView);
        }

    }

    /**
     * The speed option list, toggled by the speed button and hidden again after a choice.
     */
    public LinearLayout speedSelectLayout;

    /**
     * Hides the status bar and the action bar, then swaps the button so only the exit button
     * shows.
     */
    private void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        fullscreenEnterButton.setVisibility(View.GONE);
        fullscreenExitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the fullscreen flag through the window attributes, shows the action bar again and
     * restores the enter button.
     */
    private void exitFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 退出全屏
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }

        fullscreenEnterButton.setVisibility(View.VISIBLE);
        fullscreenExitButton.setVisibility(View.GONE);

    }
}
