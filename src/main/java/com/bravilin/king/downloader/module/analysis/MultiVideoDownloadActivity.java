/*
 * Shows a three-column grid of videos and images taken from a link analysis, either one multi-item
 * result or a page of a blogger's videos, and queues them with DownloadService. onCreate reads the
 * page type and JSON data from the intent and fills the shared urlInfos list. It then binds the
 * service and has refreshSummary push that list to the adapter and count it. On author pages the
 * load-more button fetches the next page with the saved cursor, and onAuthorResponse appends it
 * through parseVideos. downloadAll needs VIP status and a connected binder, and queues every item
 * not already added.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.module.main.PayActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.api.ApiClient;
import com.bravilin.king.downloader.bean.AnalysisResult;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.bean.UrlInfo;
import com.bravilin.king.downloader.bean.VideoInfo;
import app.shared.core.common.util.AlertDialogBuilder;
import com.bravilin.king.downloader.common.JsonUtil;
import app.shared.core.common.util.NotificationUtils;
import app.shared.core.common.util.ToastUtils;
import com.bravilin.king.downloader.service.DownloadService;
import app.media.download.core.db.DownloadTaskInfo;
import com.bravilin.king.downloader.ui.adapter.VideoAdapter;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MultiVideoDownloadActivity extends BaseActivity {
    public static final String TAG = "MultiVideoDownloadActiv";

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_PAGE_TYPE = "page_type";

    public RecyclerView videoRecyclerView;

    public TextView downloadAllButton;
    public VideoAdapter adapter;
    public DownloadService.DownloadBinder downloadBinder;
    public ServiceConnection serviceConnection;

    public String url;

    /**
     * Builds the launch intent for a single analysis result; data must be the JSON form of an
     * AnalysisResult.
     */
    public static Intent multiVideoIntent(Context context, String data) {
        Intent intent = new Intent(context, MultiVideoDownloadActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_PAGE_TYPE, PageType.MULTI_VIDEO);
        return intent;
    }

    /**
     * Builds the launch intent for a blogger's video list; data is a JSON page with has_more,
     * pcursor and a video array, and url is what later pages are requested with.
     */
    public static Intent authorVideoIntent(Context context, String data, String url) {
        Intent intent = new Intent(context, MultiVideoDownloadActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAGE_TYPE, PageType.AUTHOR_VIDEO);
        return intent;
    }

    public PageType pageType;

    public enum PageType {
        MULTI_VIDEO, /* 解析多个视频或者图片 */
        AUTHOR_VIDEO, /* 解析某位博主的视频 */
        WX;
    }

    // 作者信息
    public boolean hasMore;
    /**
     * Page cursor read from pcursor on the latest author page; it is sent back unchanged to fetch
     * the next page.
     */
    public String cursor;

    /**
     * Set only on MULTI_VIDEO pages and left null otherwise, which is why onCreate checks it
     * before reading the overseas flag or text.
     */
    public AnalysisResult analysisResult;
    /**
     * Single list shown by the adapter; author pages append to it and nothing removes entries.
     */
    public List<UrlInfo> urlInfos = Lists.newArrayList();

    public CompositeDisposable disposables;

    public TextView summaryView;

    public TextView copyTextButton;

    public TextView loadMoreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_video_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        disposables = new CompositeDisposable();

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> {
            onBackPressed();
        });

        findViewById(R.id.btn_action).setOnClickListener(v -> {
            startActivity(new Intent(this, DownloadListActivity.class));
        });

        // Must be read before parseIntentData, whose branch depends on it; a missing or WX type
        // falls into the author branch.
        pageType = (PageType) getIntent().getSerializableExtra(EXTRA_PAGE_TYPE);

        // On failure the dialog closes the activity and onCreate returns early, so
        // serviceConnection stays null and onDestroy skips unbinding.
        if (!parseIntentData()) {
            new AlertDialogBuilder(this).setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", v -> finish()).show();
            return;
        }

        videoRecyclerView = findViewById(R.id.videos_recycler_view);
        videoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        videoRecyclerView.setItemAnimator(new DefaultItemAnimator()); // 设置动画效果

        // 创建Adapter
        adapter = new VideoAdapter(this, pageType);
        videoRecyclerView.setAdapter(adapter);

        summaryView = findViewById(R.id.tv_summary);
        TextView overseasTip = findViewById(R.id.overseas_tip);
        copyTextButton = findViewById(R.id.btn_copy_text);
        loadMoreButton = findViewById(R.id.btn_load_more);

        if (analysisResult != null) {
            // Comparing from the constant side treats a null overseas value as "not overseas"
            // instead of throwing.
            if (Integer.valueOf(1).equals(analysisResult.getOverseas())) {
                overseasTip.setVisibility(View.VISIBLE);
            }
        }

        if (analysisResult != null && !TextUtils.isEmpty(analysisResult.getText())) {
            copyTextButton.setVisibility(View.VISIBLE);
            copyTextButton.setOnClickListener(v -> {
                new AlertDialogBuilder(this)
                        .setMessage(analysisResult.getText())
                        .showMessageCenter()
                        .setPositiveButton("复制", view -> {
                            ClipBoardUtil.setClipBoardText(this, analysisResult.getText());
                            ToastUtils.shortBottomToast(this, "标题已复制");
                        })
                        .show(true);

            });
        }


        downloadAllButton = findViewById(R.id.btn_download_all);
        downloadAllButton.setOnClickListener(v -> downloadAll());

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // DownloadBinder实例
                downloadBinder = (DownloadService.DownloadBinder) iBinder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        // The binder arrives asynchronously in onServiceConnected, so until then downloadBinder is
        // null and downloadAll does nothing.
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);
        NotificationUtils.startForegroundService(this, DownloadService.class);

        refreshSummary();
        updateLoadMoreState();

        loadMoreButton.setOnClickListener(v -> {
            // 加载更多
            loadAuthorVideos(v);
        });
    }

    @Override
    public void onDestroy() {
        // Disposing cancels any in-flight author request so its callbacks cannot touch views after
        // the activity is gone.
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        disposables.dispose();
    }

    private void loadAuthorVideos(View view) {
        // The request signature is the lowercase hex MD5 of the url followed by the API salt.
        String sign = EncryptUtils.encryptMD5ToString(url + ApiClient.SIGN_SALT).toLowerCase();
        // Disabled while the request runs so repeated taps cannot send the same cursor twice; both
        // response handlers enable it again.
        loadMoreButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在提取...");
        Disposable disposable = ApiClient.getInstance().video().analysisAuthor(url, sign, cursor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    onAuthorResponse(response);
                }, e -> onAnalysisError(e));
        disposables.add(disposable);
    }

    private boolean parseIntentData() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            return false;
        }
        // Any exception in either branch, including a null result when data is empty, is logged
        // and reported as false.
        String data = extras.getString(EXTRA_DATA, "");
        try {
            if (PageType.MULTI_VIDEO.equals(pageType)) {
                analysisResult = new Gson().fromJson(data, AnalysisResult.class);
                if (CollectionUtils.isNotEmpty(analysisResult.getVideos())) {
                    for (VideoInfo videoInfo : analysisResult.getVideos()) {
                        // Every video item gets the shared post text as its title.
                        UrlInfo urlInfo = new UrlInfo(videoInfo.getVideo(), videoInfo.getCover(), analysisResult.getText());
                        urlInfos.add(urlInfo);
                    }
                }
                if (CollectionUtils.isNotEmpty(analysisResult.getImgs())) {
                    for (String img : analysisResult.getImgs()) {
                        urlInfos.add(new UrlInfo(img, analysisResult.getText()));
                    }
                }
            } else {
                // 视频的
                url = extras.getString(EXTRA_URL, "");
                parseVideos(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BuglyLog.e(TAG, "数据解析失败", e);
            return false;
        }
        return true;
    }

    /**
     * Overwrites hasMore and cursor with this page's values, so each later call reflects the
     * newest page.
     */
    private void parseVideos(String data) {
        JsonParser parser = new JsonParser();
        JsonObject videoObject = parser.parse(data).getAsJsonObject();
        hasMore = JsonUtil.getAsBooleanSafety(videoObject, "has_more");
        cursor = JsonUtil.getAsStringSafety(videoObject, "pcursor");

        JsonArray videoArray = JsonUtil.getAsJsonArraySafety(videoObject, "video");

        if (videoArray != null && videoArray.size() > 0) {
            for (JsonElement jsonElement : videoArray) {
                JsonObject video = jsonElement.getAsJsonObject();
                String playUrl = JsonUtil.getAsStringSafety(video, "playUrl");
                String img = JsonUtil.getAsStringSafety(video, "thumb");
                String desc = JsonUtil.getAsStringSafety(video, "describe");
                // An entry without a play URL is added with only the thumbnail and description,
                // using the two-argument UrlInfo form.
                if (TextUtils.isEmpty(playUrl)) {
                    urlInfos.add(new UrlInfo(img, desc));
                } else {
                    urlInfos.add(new UrlInfo(playUrl, img, desc));
                }
            }
        }
    }

    /**
     * The true branch only makes the button visible and leaves its enabled state to the response
     * handlers. Once hasMore is false the button is disabled for good.
     */
    private void updateLoadMoreState() {
        if (hasMore) {
            loadMoreButton.setVisibility(View.VISIBLE);
        } else {
            loadMoreButton.setText("没有更多了");
            loadMoreButton.setEnabled(false);
        }
    }

    /**
     * Anything whose type is not IMAGE is counted as a video. For example, 3 videos and 2 images
     * give "3个视频、2张图片", and an empty list gives an empty summary.
     */
    private void refreshSummary() {
        adapter.setData(urlInfos);

        adapter.notifyDataSetChanged();

        int video = 0;
        int image = 0;
        for (UrlInfo urlInfo : urlInfos) {
            if (MediaType.IMAGE.equals(urlInfo.getType())) {
                image ++;
            } else {
                video ++;
            }
        }
        StringBuilder summary = new StringBuilder();
        if (video > 0) {
            summary.append(video).append("个视频");
        }
        if (image > 0 && video > 0) {
            summary.append("、");
        }
        if (image > 0) {
            summary.append(image).append("张图片");
        }
        summaryView.setText(summary.toString());
    }

    /**
     * The button is enabled again before the result is checked, so an empty page or non-200 code
     * still reaches updateLoadMoreState, which then disables it.
     */
    private void onAuthorResponse(SimpleResponse response) {
        loadMoreButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
        if (response.getCode() == 200) {
            // 提取成功
            JsonObject data = response.getData().getAsJsonObject();
            JsonArray videoArray = JsonUtil.getAsJsonArraySafety(data, "video");
            if (videoArray == null || videoArray.size() <= 0) {
                hasMore = false;
            } else {
                // The position is taken before the new page is appended, so the grid scrolls to
                // the last item of the previous page.
                videoRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
                // The page object is turned back into a string so the same parser as the first
                // page can read it and update hasMore and cursor.
                parseVideos(data.toString());
                refreshSummary();
            }
        } else {
            hasMore = false;
        }
        updateLoadMoreState();
    }

    /**
     * Leaves hasMore untouched, so after a failed request the button can be tapped again with the
     * same cursor.
     */
    private void onAnalysisError(Throwable error) {
        loadMoreButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
        ToastUtils.longCenterToast(this, error.getMessage());
    }


    private void downloadAll() {
        // 检查是否是VIP
        if (!KingApp.SharedInstance().isVip()) {
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("[一键下载全部]需要VIP特权，开通会员立享特权！")
                    .setPositiveButton(getString(R.string.to_buy_vip), $$ -> {
                        Intent intent = new Intent(this, PayActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton(getString(R.string.reject_to), null)
                    .show();
            return;
        }
        // Until the service has connected there is no binder to queue the tasks with.
        if (downloadBinder == null) {
            return;
        }

        for (UrlInfo urlInfo : urlInfos) {
            // Skipping items already marked as added lets the button be pressed again without
            // queuing duplicates, including after more author pages are loaded.
            if (urlInfo.isAdded()) {
                continue;
            }
            startDownloadTask(urlInfo);
        }

        // The confirmation is shown even when every item had already been queued before.
        new AlertDialogBuilder(this)
                .setTitle("已全部加入后台下载队列")
                .showMessageCenter().setPositiveButton("前往查看", v -> {
                    Intent intent = new Intent(this, DownloadListActivity.class);
                    startActivity(intent);
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Copies title, image, video URL and media type into a new task and returns whatever the
     * binder's startTask returns. The item is flagged as added before the hand-off.
     */
    private long startDownloadTask(UrlInfo urlInfo) {
        DownloadTaskInfo downloadTask = new DownloadTaskInfo();
        downloadTask.setTitle(urlInfo.getTitle());
        downloadTask.setImg(urlInfo.getImg());
        downloadTask.setVideo(urlInfo.getVideo());
        downloadTask.setMediaType(urlInfo.getType());
        urlInfo.setAdded(true);
        return downloadBinder.startTask(downloadTask);
    }

    /**
     * Both lifecycle overrides only call the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
