/*
 * Lists media files found under two fixed app-data folders, reached through a persisted
 * storage-access tree grant, and lets a VIP user copy all of them into the gallery. onCreate wires
 * the views, then calls loadVideoList and refreshUi. loadVideoList first checks the grant through
 * checkUriPermission, whose dialog leads to openTreePicker; onActivityResult persists the chosen
 * tree and reloads. The shared urlInfos list is rebuilt by loadVideoList, on the UI thread or on
 * the refresh and clear threads, and is read by refreshUi, so a load must finish before refreshUi
 * runs. downloadAll copies a snapshot of the list on workerThread and reports progress through
 * progressDialog.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.CollectionUtils;
import com.google.common.collect.Lists;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.UrlInfo;
import com.bravilin.king.downloader.module.main.PayActivity;
import com.bravilin.king.downloader.ui.activity.WebActivity;

import app.shared.core.common.usage.UsageLimiter;
import com.bravilin.king.downloader.ui.adapter.VideoAdapter;
import app.media.download.core.util.GalleryHelper;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.List;

/**
 * Marked for API level 29 (Android 10) and above, so lint requires callers to check the platform
 * version before using it.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class WxRDownloadActivity extends BaseActivity {

    public static final String TAG = WxRDownloadActivity.class.getSimpleName();

    public TextView tvSummary;
    public TextView emptyTip;
    public TextView btnDownloadAll;

    public RecyclerView videosRecyclerView;
    public RelativeLayout emptyView;
    public VideoAdapter videoAdapter;

    /**
     * Entries shown in the grid, refilled by loadVideoList newest first; an entry's added flag
     * marks it as already copied, and downloadAll then counts it without copying it again.
     */
    public List<UrlInfo> urlInfos;
    public GalleryHelper fileHelper;
    /**
     * Thread of the running batch; both the dialog's cancel button and onDestroy interrupt it, and
     * the loop checks for this only between items.
     */
    public Thread workerThread;
    public CompositeDisposable disposables;
    public UsageLimiter vipDialogHelper = new UsageLimiter();
    public LoadingDialog progressDialog;

    /**
     * Passed to the tree picker and matched in onActivityResult to recognise its result.
     */
    public int requestCode = 1;
    /**
     * Tree for the Android/data folder on primary storage; checkUriPermission compares persisted
     * grants to it by exact equality, so a grant on any other tree, such as a subfolder, does not
     * count.
     */
    public Uri treeUri = Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");
    /**
     * Kept so the grant dialog can be dismissed after the picker returns or on exit; it stays null
     * while a matching grant exists.
     */
    public AlertDialogBuilder permissionDialog = null;

    public WxRDownloadActivity() {
        this.urlInfos = Lists.newArrayList();
    }

    /**
     * Pushes urlInfos into the adapter and counts entries, treating any type other than IMAGE as a
     * video. With 3 videos and 2 images the summary is the video count, a separator, then the
     * image count. An empty list gives empty text, shows the empty view and disables the
     * download-all button. It touches views, so it must run on the UI thread.
     */
    private void refreshUi() {
        videoAdapter.setData(this.urlInfos);
        videoAdapter.notifyDataSetChanged();
        int videoCount = 0;
        int imageCount = 0;
        for (UrlInfo urlInfo : this.urlInfos) {
            if (MediaType.IMAGE.equals(urlInfo.getType())) {
                ++imageCount;
            } else {
                ++videoCount;
            }
        }
        StringBuilder builder = new StringBuilder();
        if (videoCount > 0) {
            builder.append(videoCount).append("个视频");
        }
        if (imageCount > 0 && videoCount > 0) {
            builder.append("、");
        }
        if(imageCount > 0 ){
            builder.append(imageCount).append("张图片");
        }
        tvSummary.setText(builder.toString());
        // Resets the label that a fully successful batch replaces with its saved message.
        btnDownloadAll.setText("一键下载全部");
        if (this.urlInfos.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.btnDownloadAll.setEnabled(false);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.btnDownloadAll.setEnabled(true);
        }
    }

    /**
     * 打开文件夹选择器
     */
    private void openTreePicker() {
        // The flags request a persistable read and write grant over the whole subtree. INITIAL_URI
        // opens the picker at the Android/data document, so the user only has to confirm that
        // folder. The result arrives in onActivityResult under requestCode.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String tree = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
        Uri uri = Uri.parse(tree + "/document/primary%3AAndroid%2Fdata");
        intent.putExtra("android.provider.extra.INITIAL_URI", uri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 检查app的uri授权, 如果没有授权则显示授权界面
     *
     * @return 是否授予权限
     */
    private boolean checkUriPermission() {
        // Returns true as soon as one persisted grant equals treeUri. Otherwise it shows the grant
        // dialog and returns false, so the caller must stop and wait for onActivityResult.
        List<UriPermission> permissionList = getContentResolver().getPersistedUriPermissions();
        if (permissionList.size() > 0) {
            for (UriPermission permission : permissionList) {
                if (permission.getUri().equals(treeUri)) {
                    return true;
                }
            }
        }
        // The dialog stays open after a button tap, so a cancelled picker leaves it up for another
        // try. onActivityResult closes it on success, and the exit button closes it and finishes
        // the activity.
        permissionDialog = new AlertDialogBuilder(this)
                .setTitle("该功能需要授予文件读取权限")
                .setMessage("安卓11需要授予APP文件读取权限。点击「立即授权」进入授权页面后，直接点击底部授权按钮即可完成授权。")
                .setPositiveButton("立即授权", (v) -> {
                    openTreePicker();
                })
                .setNegativeButton("退出", (v) -> {
                    permissionDialog.dismissAllowingStateLoss();
                    finish();
                })
                .notAutoCloseDialogWhenClickBtn()
                .show();
        return false;
    }

    private void downloadAll() {
        // Gates run in order: with no auth context the login dialog shows, a non-VIP user gets the
        // purchase prompt, and an empty list does nothing.
        if (KingApp.SharedInstance().getAuthContext() == null) {
            vipDialogHelper.showLoginDialog(this);
            return;
        }
        if (!KingApp.SharedInstance().isVip()) {
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("[一键下载全部]需要VIP特权，开通会员立享特权！")
                    .setPositiveButton(getString(R.string.to_buy_vip), (v) -> {
                        startActivity(new Intent(this, PayActivity.class));
                    })
                    .setNegativeButton(getString(R.string.reject_to), null)
                    .show();
            return;
        }
        if (this.urlInfos.isEmpty()) {
            return;
        }
        // The button stays disabled for the whole batch, so a second tap cannot start a parallel
        // worker. It is re-enabled once a cancelled batch has stopped, or when any item failed.
        this.btnDownloadAll.setEnabled(false);
        this.progressDialog = new LoadingDialog(this, "正在批量保存...")
                .setProgressButton("取消保存", (v) -> {
                    if (workerThread != null) {
                        workerThread.interrupt();
                    }
                    progressDialog.dismissAllowingStateLoss();
                })
                .show();
        // The batch goes through its own copy of the list, which refresh and clear rebuild on
        // their own threads.
        List<UrlInfo> items = Lists.newArrayList(this.urlInfos);
        // Percent is successes over the snapshot size, so a failure holds it back: with 4 items
        // and one failure the bar stops at 75.
        workerThread = new Thread(() -> {
            int successCount = 0;
            int failCount = 0;
            for (UrlInfo urlInfo : items) {
                // A cancel stops the batch before the next item.
                if (Thread.currentThread().isInterrupted()) {
                    runOnUiThread(() -> this.btnDownloadAll.setEnabled(true));
                    return;
                }
                if (urlInfo.isAdded()) {
                    ++successCount;
                    int percent = successCount * 100 / items.size();
                    runOnUiThread(() -> {
                        this.progressDialog.updateProgress(percent);
                    });
                    continue;
                }
                // Each entry is copied as VIDEO under an mp4 filename generated from its URI. A
                // non-null result counts as success and marks the entry added, so a later batch
                // skips the copy.
                String filename = MediaFileUtils.filenameGenerate(urlInfo.getVideoUri().toString(), "mp4");
                if (fileHelper.copyUriToCameraDir(filename, urlInfo.getVideoUri(), MediaType.VIDEO, null) != null) {
                    urlInfo.setAdded(true);
                    ++successCount;
                    int percent = successCount * 100 / items.size();
                    runOnUiThread(() -> {
                        this.progressDialog.updateProgress(percent);
                    });
                    continue;
                }
                ++failCount;
            }
            // Effectively final copies for the UI lambda. After any failure the button is
            // re-enabled so the user can retry; with none it stays disabled and is relabelled.
            int finalFailCount = failCount;
            int finalSuccessCount = successCount;
            runOnUiThread(() -> {
                this.progressDialog.dismissAllowingStateLoss();
                if (finalFailCount > 0) {
                    this.btnDownloadAll.setEnabled(true);
                    ToastUtils.shortBottomToast(WxRDownloadActivity.this, "成功保存数目:" + finalSuccessCount + "，失败数目:" + finalFailCount);
                } else {
                    this.btnDownloadAll.setText("已全部保存到相册");
                    ToastUtils.shortBottomToast(WxRDownloadActivity.this, "已保存" + finalSuccessCount + "个视频到相册");
                }
            });
        });
        workerThread.start();
    }

    /**
     * Rebuilds urlInfos from scratch. searchDir lists the folders found under two fixed
     * Android/data paths, and getDirFiles collects the files of each. Without a grant it returns
     * before clearing, so the previous entries remain.
     */
    private void loadVideoList(boolean isRefresh) {
        //1. 检查权限是否授予，若果没有则显示获取授权界面
        if (!checkUriPermission()) {
            return;
        }
        //2. 读取目录文件uri
        this.urlInfos.clear();
        List<Uri> mmDirs = Lists.newArrayList();
        mmDirs.addAll(fileHelper.searchDir(fileHelper.convertAndroidDataPathToUri("/com.tencent.mm/MicroMsg")));
        mmDirs.addAll(fileHelper.searchDir(fileHelper.convertAndroidDataPathToUri("/com.tencent.mm/cache")));
        if (CollectionUtils.isEmpty(mmDirs)) {
            return;
        }
        for (Uri dir : mmDirs) {
            this.urlInfos.addAll(fileHelper.getDirFiles(dir));
        }
        if (CollectionUtils.isEmpty(this.urlInfos)) {
            return;
        }

        //3. 按更新时间倒序排序
        Collections.sort(this.urlInfos, (UrlInfo u1, UrlInfo u2) -> u2.getUpdateT().compareTo(u1.getUpdateT()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request is handled. A cancelled picker leaves the
        // grant dialog open.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // takePersistableUriPermission accepts only the read and write grant bits, so
                    // the result intent's other flags are masked off. Persisting the grant lets it
                    // survive restarts.
                    int grantFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, grantFlags);
                }
                if (permissionDialog != null) {
                    permissionDialog.dismissAllowingStateLoss();
                }
                // This load runs on the UI thread, unlike the refresh button's load.
                loadVideoList(false);
                refreshUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setupToolbar(toolbar);
        this.disposables = new CompositeDisposable();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.findViewById(R.id.btn_action_back).setOnClickListener((v) -> onBackPressed());
        this.findViewById(R.id.btn_action).setOnClickListener((v) -> {
            startActivity(new Intent(this, DownloadListActivity.class));
        });
        this.emptyView = this.findViewById(R.id.empty_recycler_view);
        this.videosRecyclerView = this.findViewById(R.id.videos_recycler_view);
        // Three-column grid.
        this.videosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.videosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.fileHelper = new GalleryHelper(this);
        // The adapter shares this activity's GalleryHelper.
        this.videoAdapter = new VideoAdapter(this, MultiVideoDownloadActivity.PageType.WX, this.fileHelper);
        this.videosRecyclerView.setAdapter(this.videoAdapter);
        this.tvSummary = findViewById(R.id.tv_summary);
        this.emptyTip = findViewById(R.id.empty_recycler_view_qq_service_tip);
        this.btnDownloadAll = findViewById(R.id.btn_download_all);
        this.btnDownloadAll.setOnClickListener(v -> downloadAll());
        this.findViewById(R.id.btn_refresh_list).setOnClickListener(v -> {
            // 刷新列表
            ToastUtils.showLoadingDialog(this, "正在刷新列表...", "列表已刷新");
            // Loading runs off the UI thread, and the list and dialog are updated on the UI thread
            // after it completes.
            new Thread(() -> {
                loadVideoList(true);
                runOnUiThread(() -> {
                    refreshUi();
                    ToastUtils.successLoadingDialog();
                });
            }).start();
        });
        this.findViewById(R.id.btn_clear_list).setOnClickListener((v) -> {
            // 清空列表
            ToastUtils.showLoadingDialog(this, "正在清空列表...", "列表已清空");
            new Thread(() -> {
                // Deletes every listed file through single-document access under the tree grant,
                // then reloads, so the list shows what is left.
                for (UrlInfo urlInfo : this.urlInfos) {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, urlInfo.getVideoUri());
                    documentFile.delete();
                }
                loadVideoList(false);
                runOnUiThread(() -> {
                    refreshUi();
                    ToastUtils.successLoadingDialog();
                });
            }).start();
        });
        this.findViewById(R.id.btn_how_to_use).setOnClickListener((v) -> {
            startActivity(WebActivity.createIntent(this, "使用说明",
                    KingApp.SharedInstance().getConfigValue("wx_download_course")));
        });
        this.findViewById(R.id.btn_how_to_use_in_empty_view).setOnClickListener((v) -> {
            startActivity(WebActivity.createIntent(this, "使用说明",
                    KingApp.SharedInstance().getConfigValue("wx_download_course")));
        });
        // Initial load; without a grant this shows the grant dialog and leaves the list empty
        // until onActivityResult reloads it.
        loadVideoList(false);
        refreshUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
        // Interrupting stops a running batch before its next item, because the loop checks only
        // between items.
        if (this.workerThread != null) {
            this.workerThread.interrupt();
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
}
