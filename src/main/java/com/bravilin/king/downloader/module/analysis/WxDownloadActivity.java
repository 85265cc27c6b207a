/*
 * Finds media files that another app keeps in subfolders of its external data folders, shows them
 * in a three-column grid, and copies them all into the album folder on request. resolveVideoDirs
 * returns the folders saved in preferences, or scans the two base paths through findVideoDirs and
 * saves what it finds. reloadList rebuilds the shared videos list from those folders, and
 * updateViews pushes it to the adapter, the summary and the buttons. Refresh and clear run
 * reloadList on a new thread and then updateViews on the UI thread. downloadAll copies a snapshot
 * of the list on downloadThread, which cancel and onDestroy interrupt.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.google.common.collect.Lists;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.UrlInfo;
import com.bravilin.king.downloader.module.main.PayActivity;
import com.bravilin.king.downloader.ui.activity.WebActivity;

import com.blankj.utilcode.util.PathUtils;
import app.shared.core.common.usage.UsageLimiter;
import com.bravilin.king.downloader.ui.adapter.VideoAdapter;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class WxDownloadActivity extends BaseActivity {
    public static final String TAG = "WxDownloadActivity";

    /**
     * Holds the found folder paths joined with ";", written by saveVideoDirs and read back by
     * loadSavedDirs.
     */
    public static final String DIRS_PREF_KEY = "wx_video_dirs_170";

    public SharedPreferences preferences;

    /**
     * Rebuilt in place by reloadList, which runs on the main thread in onCreate and on worker
     * threads for refresh and clear.
     */
    public List<UrlInfo> videos = Lists.newArrayList();
    public CompositeDisposable disposables;
    public RecyclerView videosRecyclerView;
    public RelativeLayout emptyView;

    public VideoAdapter adapter;
    public TextView emptyTipText;
    public TextView downloadAllButton;
    public TextView summaryText;

    /**
     * Only the latest batch run is held here; its loop checks for interruption before each item.
     */
    public Thread downloadThread;
    public LoadingDialog progressDialog;
    /**
     * Used only to show the login dialog when no auth context exists.
     */
    public UsageLimiter loginHelper = new UsageLimiter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_download);
        setupToolbar(findViewById(R.id.toolbar));
        disposables = new CompositeDisposable();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //返回上一页
        findViewById(R.id.btn_action_back)
                .setOnClickListener(view -> onBackPressed());
        //进入列表
        findViewById(R.id.btn_action)
                .setOnClickListener(v -> startActivity(new Intent(WxDownloadActivity.this, DownloadListActivity.class)));

        emptyView = findViewById(R.id.empty_recycler_view);
        videosRecyclerView = findViewById(R.id.videos_recycler_view);
        // Three items per row, fed by updateViews through adapter.setData.
        videosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        videosRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new VideoAdapter(this, MultiVideoDownloadActivity.PageType.WX);
        videosRecyclerView.setAdapter(adapter);

        // A preferences file private to this activity, holding only the folder list.
        preferences = getPreferences(MODE_PRIVATE);

        summaryText = findViewById(R.id.tv_summary);
        emptyTipText = findViewById(R.id.empty_recycler_view_qq_service_tip);
        downloadAllButton = findViewById(R.id.btn_download_all);

        downloadAllButton.setOnClickListener(v -> downloadAll());

        // Refresh passes force = true, so the saved folders are ignored and the base paths are
        // scanned again.
        findViewById(R.id.btn_refresh_list).setOnClickListener(v -> {
            ToastUtils.showLoadingDialog(this, "正在刷新列表...", "列表已刷新");
            new Thread(() -> {
                reloadList(true);
                runOnUiThread(() -> {
                    updateViews();
                    ToastUtils.successLoadingDialog();
                });
            }).start();
        });

        findViewById(R.id.btn_clear_list).setOnClickListener(v -> {
            ToastUtils.showLoadingDialog(this, "正在清空列表...", "列表已清空");
            // Clear deletes each listed file from disk, then reloads from the saved folders, so
            // only files that were not deleted or newly appeared stay listed.
            new Thread(() -> {
                for (UrlInfo item : videos) {
                    FileUtils.delete(item.getVideo());
                }
                reloadList(false);
                runOnUiThread(() -> {
                    updateViews();
                    ToastUtils.successLoadingDialog();
                });
            }).start();
        });

        findViewById(R.id.btn_how_to_use)
                .setOnClickListener(v ->
                        startActivity(WebActivity.createIntent(this, "使用说明",
                                KingApp.SharedInstance().getConfigValue("wx_download_course"))));

        findViewById(R.id.btn_how_to_use_in_empty_view)
                .setOnClickListener(v ->
                        startActivity(WebActivity.createIntent(this, "使用说明",
                                KingApp.SharedInstance().getConfigValue("wx_download_course"))));

        // The first load runs on the main thread and uses the saved folders when they all still
        // exist.
        reloadList(false);
        updateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * With force false, the saved folders are used when valid. Only direct, non-hidden files are
     * listed, and the list stays empty when no folder is found.
     */
    private void reloadList(boolean force) {
        videos.clear();

        List<File> videoDirs = resolveVideoDirs(force);

        if (CollectionUtils.isEmpty(videoDirs)) {
            return;
        }

        for (File dir : videoDirs) {
            File[] files = dir.listFiles(file -> !file.isHidden());

            // 目录不可读时跳过
            if (files == null) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (file.isDirectory()) {
                    continue;
                }

                videos.add(new UrlInfo(file.getAbsolutePath(), file.length(), file.lastModified()));
            }
        }

        // Sorted by getUpdateT in descending order, so larger values come first.
        Collections.sort(videos, (o1, o2) -> o2.getUpdateT().compareTo(o1.getUpdateT()));
    }

    /**
     * Counts images and everything else separately for the summary: 2 videos and 1 image give both
     * counts joined by a separator, and an empty list leaves the summary blank. The button label
     * is reset each time, replacing the label left by a fully successful run.
     */
    private void updateViews() {
        adapter.setData(videos);
        adapter.notifyDataSetChanged();

        int videoNo = 0;
        int imageNo = 0;

        for (UrlInfo item : videos) {
            if (MediaType.IMAGE.equals(item.getType())) {
                imageNo++;
            } else {
                videoNo++;
            }
        }

        StringBuilder summary = new StringBuilder();

        if (videoNo > 0) {
            summary.append(videoNo);
            summary.append("个视频");
        }

        if (imageNo > 0 && videoNo > 0) {
            summary.append("、");
        }

        if (imageNo > 0) {
            summary.append(imageNo);
            summary.append("张图片");
        }

        summaryText.setText(summary.toString());

        downloadAllButton.setText("一键下载全部");

        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            downloadAllButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            downloadAllButton.setEnabled(true);
        }
    }

    /**
     * With an empty list nothing is written, so any earlier saved value stays; two folders /a and
     * /b are stored as "/a;/b".
     */
    private void saveVideoDirs(List<File> videoDirs) {
        if (CollectionUtils.isEmpty(videoDirs)) {
            return;
        }

        List<String> dirStrings = Lists.newArrayList();

        for (File dir : videoDirs) {
            dirStrings.add(dir.getAbsolutePath());
        }

        preferences.edit()
                .putString(DIRS_PREF_KEY, TextUtils.join(";", dirStrings))
                .apply();
    }

    /**
     * Keeps only subfolders of prePath whose names are exactly 32 characters long and that contain
     * a finder/video folder, returning that inner folder. A missing or unreadable base gives an
     * empty list.
     */
    private List<File> findVideoDirs(String prePath) {
        List<File> videoDirs = Lists.newArrayList();

        File baseDir = new File(prePath);

        if (!baseDir.exists() || !baseDir.isDirectory()) {
            return videoDirs;
        }

        File[] dirs = baseDir.listFiles(file -> file.isDirectory() && file.getName().length() == 32);

        if (dirs == null || dirs.length <= 0) {
            return videoDirs;
        }

        for (File dir : dirs) {
            File videoDir = new File(dir, "finder/video");

            if (videoDir.exists() && videoDir.isDirectory()) {
                videoDirs.add(videoDir);
            }
        }

        return videoDirs;
    }


    /**
     * Checks run in order: login, then VIP, then a non-empty list. The button stays disabled until
     * a cancelled run has stopped or a run with failures ends.
     */
    private void downloadAll() {
        // The order matters: a logged-out user sees only the login dialog, and a logged-in non-VIP
        // user sees the purchase dialog.
        if (KingApp.SharedInstance().getAuthContext() == null) {
            loginHelper.showLoginDialog(this);
            return;
        }

        if (!KingApp.SharedInstance().isVip()) {

            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("[一键下载全部]需要VIP特权，开通会员立享特权！")
                    .setPositiveButton(getString(R.string.to_buy_vip), v -> startActivity(new Intent(this, PayActivity.class)))
                    .setNegativeButton(getString(R.string.reject_to), null)
                    .show();
            return;
        }

        if (videos.isEmpty()) {
            return;
        }

        downloadAllButton.setEnabled(false);

        // Cancel interrupts the thread and closes the dialog at once; a copy already under way
        // still finishes before the loop sees the interrupt.
        progressDialog = new LoadingDialog(this, "正在批量保存...")
                .setProgressButton("取消保存", v -> {

                    if (downloadThread != null) {
                        downloadThread.interrupt();
                    }
                    progressDialog.dismissAllowingStateLoss();
                })
                .show();

        // The run goes through its own copy of the list, which refresh and clear rebuild on their
        // own threads.
        List<UrlInfo> items = Lists.newArrayList(videos);
        downloadThread = new Thread(() -> {
            int successNo = 0;
            int failNo = 0;

            for (UrlInfo item : items) {
                // A cancel stops the run before the next item; only then is the button usable again,
                // so no second run copies alongside this one.
                if (Thread.currentThread().isInterrupted()) {
                    runOnUiThread(() -> downloadAllButton.setEnabled(true));
                    return;
                }
                // Items already marked added count as successes without a copy. These are the same
                // objects as in videos until the next reload replaces them.
                if (item.isAdded()) {
                    successNo++;
                    // Percent comes from the snapshot size: with 3 items the steps are 33, 66,
                    // then 100.
                    int percent = successNo * 100 / items.size();
                    runOnUiThread(() -> progressDialog.updateProgress(percent));
                    continue;
                }
                // The target name comes from MediaFileUtils.filenameGenerate for the source path
                // with an "mp4" extension, inside the album folder.
                File targetFile = new File(StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(), MediaFileUtils.filenameGenerate(item.getVideo(), "mp4"));
                // A target that already exists counts as a success and is not copied over; a
                // failed copy only raises the failure count.
                if (targetFile.exists() || FileUtils.copy(new File(item.getVideo()), targetFile)) {

                    item.setAdded(true);

                    successNo++;

                    int percent = successNo * 100 / items.size();

                    runOnUiThread(() -> {
                        // Tells the system media store about the new file so galleries can show
                        // it.
                        MediaFileUtils.notifyImageInsert(this, targetFile);
                        progressDialog.updateProgress(percent);
                    });

                } else {
                    failNo++;
                }
            }


            // Effectively final copies for the UI-thread lambda.
            int finalSuccessNo = successNo;
            int finalFailNo = failNo;
            runOnUiThread(() -> {
                progressDialog.dismissAllowingStateLoss();
                // Any failure re-enables the button for a retry. A full success leaves it disabled
                // with the done label until updateViews runs again.
                if (finalFailNo > 0) {
                    downloadAllButton.setEnabled(true);
                    ToastUtils.shortBottomToast(this, "成功保存数目:" + finalSuccessNo + "，失败数目:" + finalFailNo);
                } else {
                    downloadAllButton.setText("已全部保存到相册");
                    ToastUtils.shortBottomToast(this, "已保存" + finalSuccessNo + "个视频到相册");
                }
            });
        });
        downloadThread.start();

    }

    /**
     * Saved folders win unless force is set; an empty or invalid saved list falls through to a
     * fresh scan of both base paths, and a non-empty result is saved for next time.
     */
    private List<File> resolveVideoDirs(boolean force) {
        List<File> videoDirs = Lists.newArrayList();

        if (!force) {
            videoDirs = loadSavedDirs();
        }

        if (!videoDirs.isEmpty()) {
            return videoDirs;
        }

        String path = PathUtils.getExternalStoragePath();
        // Both bases sit under the other app's data folder in external storage, and their results
        // are concatenated.
        videoDirs.addAll(findVideoDirs(path + "/Android/data/com.tencent.mm/MicroMsg/"));
        videoDirs.addAll(findVideoDirs(path + "/Android/data/com.tencent.mm/cache/"));

        if (!CollectionUtils.isEmpty(videoDirs)) {
            saveVideoDirs(videoDirs);
        }

        return videoDirs;
    }

    /**
     * All or nothing: with "/a;/b" saved and /b gone, the whole result is empty, which makes
     * resolveVideoDirs scan again.
     */
    private List<File> loadSavedDirs() {
        List<File> dirs = Lists.newArrayList();
        String saved = preferences.getString(DIRS_PREF_KEY, null);
        if (TextUtils.isEmpty(saved)) {
            return dirs;
        }

        for (String item : saved.split(";")) {
            File dir = new File(item);
            if (!dir.exists() || !dir.isDirectory()) {
                dirs = Lists.newArrayList();
                break;
            }

            dirs.add(dir);
        }

        return dirs;
    }

}
