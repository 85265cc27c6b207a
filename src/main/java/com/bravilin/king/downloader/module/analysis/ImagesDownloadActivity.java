/*
 * Reads a JSON analysis result from the launching intent, shows its images in an auto-looping
 * banner and, on request, downloads every image and copies each one to the photo album. When the
 * result has no image list, loadAnalysisData falls back to the cover URL, and onCreate stops at an
 * error dialog unless at least one image remains. startBatchDownload builds a serial okdownload
 * queue in the external cache directory and keeps the queue and its progress dialog in fields.
 * BatchDownloadListener reads those fields through the static getters to count finished tasks,
 * track progress and report the outcome. SaveImageTaskListener hands each completed file to
 * MediaSaveUtil.
 */
package com.bravilin.king.downloader.module.analysis;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AnalysisResult;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.utils.ClipBoardUtil;
import com.youth.banner.Banner;
import com.youth.banner.config.IndicatorConfig;
import com.youth.banner.indicator.CircleIndicator;

import app.common.core.base.listener.BaseDownloadListener;
import app.common.core.base.module.adapter.BannerImageAdapter;
import app.shared.core.common.util.StoragePathUtils;
import app.common.core.base.util.HttpHeaderUtil;
import app.media.download.core.util.MediaFileUtils;
import app.shared.core.common.util.LoadingDialog;
import app.common.core.base.util.MediaSaveUtil;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description 图集展示及批量保存到相册的界面
 */
public class ImagesDownloadActivity extends BaseActivity {

    public static final String LOG_TAG = "ImagesDownloadActivity";

    public static final String EXTRA_DATA = "data";

    public Banner banner = null;

    /**
     * Set only by loadAnalysisData; once onCreate passes its check, the image list is non-null and
     * non-empty.
     */
    public AnalysisResult analysisResult;

    public TextView downloadButton;
    public TextView copyButton;

    /**
     * Holds the latest batch queue; each press of the download button replaces it, and both the
     * cancel button and onDestroy stop it.
     */
    public DownloadContext downloadTask;
    /**
     * Created fresh for each batch; before the first batch it is null.
     */
    public LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_download);
        setupToolbar(findViewById(R.id.toolbar));

        // 解析数据
        if (!loadAnalysisData()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", v -> finish())
                    .show();
            return;
        }

        TextView overseasTip = findViewById(R.id.overseas_tip);
        downloadButton = findViewById(R.id.btn_download);
        TextView faqAnswer = findViewById(R.id.faq_save_path_answer);
        faqAnswer.setText("默认保存到手机相册，如果手机相册里找不到，请使用文件管理器，到" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "目录中查看。");
        copyButton = findViewById(R.id.btn_copy_text);

        // The copy button stays hidden unless the result carries non-empty text; the dialog shows
        // that text and copies it on confirm.
        if (!TextUtils.isEmpty(analysisResult.getText())) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(v -> {
                new AlertDialogBuilder(this)
                    .setMessage(analysisResult.getText())
                    .showMessageCenter()
                    .setPositiveButton("复制", button -> {
                        ClipBoardUtil.setClipBoardText(this, analysisResult.getText());
                        ToastUtils.shortBottomToast(this, "标题已复制");
                    }).show(true);
            });
        }

        // Comparing through Integer.valueOf(1).equals avoids unboxing, so a null overseas flag
        // simply keeps the tip hidden.
        if (Integer.valueOf(1).equals(analysisResult.getOverseas())) {
            overseasTip.setVisibility(View.VISIBLE);
        }

        downloadButton.setOnClickListener(this::startBatchDownload);

        // The image list is known to be non-empty here, so the label depends only on whether there
        // is one image or several.
        if (analysisResult.getImgs().size() > 1) {
            downloadButton.setText("一键批量保存到相册");
        } else {
            downloadButton.setText("保存到相册");
        }

        banner = findViewById(R.id.banner);
        //设置适配器，传入需要显示的图片
        BannerImageAdapter bannerImageAdapter = new BannerImageAdapter(analysisResult.getImgs());
        banner.setAdapter(bannerImageAdapter);
        //使用自带的indicator
        banner.setIndicator(new CircleIndicator(this));
        //indicator的方向
        banner.setIndicatorGravity(IndicatorConfig.Direction.CENTER);
        //indicator正常状态的颜色
        banner.setIndicatorNormalColorRes(R.color.boxing_gray);
        //indicator选中状态的颜色
        banner.setIndicatorSelectedColorRes(R.color.colorPrimary);
        //设置轮播的时间间隔
        banner.setLoopTime(3000);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (banner != null) {
            banner.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (banner != null) {
            banner.destroy();
        }

        // Stops any batch still queued or running when the screen goes away.
        if (downloadTask != null) {
            //手动停止下载
            downloadTask.stop();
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

    /**
     * 开始批量下载
     * @param v View
     */
    private void startBatchDownload(View v) {
        // The button stays disabled until the cancel button or queueEnd re-enables it; after a
        // fully successful batch it is left disabled.
        downloadButton.setEnabled(false);
        // 展示批量下载进度框
        progressDialog = new LoadingDialog(this, "正在批量下载...")
                .setProgressButton("取消下载", button -> {
                    // Cancelling stops the queue and re-enables the button right away, without
                    // waiting for queueEnd.
                    if (downloadTask != null) {
                        downloadTask.stop();
                    }
                    downloadButton.setEnabled(true);
                    progressDialog.dismiss();
                }).show();

        // Downloads land in the app's external cache; only the copy made by MediaSaveUtil goes to
        // the album.
        File directory = getApplicationContext().getExternalCacheDir();
        // 批量下载时，不跳过已下载完成的任务，每次都从头开始下载
        DownloadContext.Builder builder = new DownloadContext.QueueSet()
                .setParentPathFile(directory)
                .setMinIntervalMillisCallbackProcess(500)
                .setPassIfAlreadyCompleted(false)
                .commit();
        // 批量下载的时候，注意监听的类型
        builder.setListener(new BatchDownloadListener());
        // The request headers are fetched once and shared by every task in the batch.
        Map<String, List<String>> headers = HttpHeaderUtil.getRequestHeader(ImagesDownloadActivity.this);
        for(String url : analysisResult.getImgs()) {
            // 获取真实保存的文件名
            String extension = MediaFileUtils.getUrlExtension(url);
            // Each file name is generated from its URL plus the extension taken from that URL.
            String imageName = MediaFileUtils.filenameGenerate(url, extension);

            DownloadTask task = new DownloadTask.Builder(url, directory)
                    .setFilename(imageName)
                    // 保证每次都从头开始下载
                    .setPassIfAlreadyCompleted(false)
                    .setHeaderMapFields(headers)
                    .build();

            builder.bindSetTask(task);
        }
        // startOnSerial runs tasks one at a time. Queue-level callbacks (taskEnd with remainCount,
        // queueEnd) go to the BatchDownloadListener set on the builder, and per-task callbacks go
        // to SaveImageTaskListener.
        downloadTask = builder.build();
        // 逐个下载，每个任务完成后保存到相册
        downloadTask.startOnSerial(new SaveImageTaskListener());
    }

    /**
     * Returns true only when an analysis result with at least one image URL is available. A
     * missing bundle, a parse exception (logged) or a null result all return false.
     */
    private boolean loadAnalysisData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }

        String data = bundle.getString(EXTRA_DATA, "");
        try {
            analysisResult = new Gson().fromJson(data, AnalysisResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            BuglyLog.e(LOG_TAG, "数据解析失败", e);
            return false;
        }

        if (analysisResult == null) {
            return false;
        }

        // Falls back to the cover. For example, if imgs is null and cover is set, imgs becomes a
        // one-element list holding the cover and the method returns true.
        if ((analysisResult.getImgs() == null || analysisResult.getImgs().isEmpty()) && !TextUtils.isEmpty(analysisResult.getCover())) {
            analysisResult.setImgs(new ArrayList<>());
            analysisResult.getImgs().add(analysisResult.getCover());
        }

        return analysisResult.getImgs() != null && !analysisResult.getImgs().isEmpty();
    }

    /**
     * 批量下载监听类
     */
    public class BatchDownloadListener implements DownloadContextListener {

        /**
         * Counts tasks that ended with COMPLETED. A new listener is made for each batch, so the
         * count starts at zero every time.
         */
        public int successCount;

        @Override
        public void queueEnd(@NonNull DownloadContext downloadTask) {
            // dismissAllowingStateLoss lets the dialog close even if the activity has already
            // saved its state.
            if (getProgressDialog(ImagesDownloadActivity.this) != null) {
                getProgressDialog(ImagesDownloadActivity.this).dismissAllowingStateLoss();
            }

            // 所有下载任务结束了
            if (successCount == downloadTask.getTasks().length) {
                getDownloadButton(ImagesDownloadActivity.this).setText("图集已保存到相册");
                ToastUtils.shortBottomToast(ImagesDownloadActivity.this, "图片已保存至" + StoragePathUtils.getAlbumStoragePath(ImagesDownloadActivity.this).getDisplayDirName() + "文件夹");
            } else if (successCount == 0) {
                getDownloadButton(ImagesDownloadActivity.this).setEnabled(true);
                ToastUtils.shortBottomToast(ImagesDownloadActivity.this, "下载失败");
            } else {
                getDownloadButton(ImagesDownloadActivity.this).setEnabled(true);
                ToastUtils.shortBottomToast(ImagesDownloadActivity.this, "已成功保存" + successCount + "张图片");
            }
        }

        @Override
        public void taskEnd(@NonNull DownloadContext downloadTask, @NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception e, int remainCount) {
            // Share of tasks finished, in whole percent. With 4 tasks and remainCount 1, this
            // gives (4 - 1) * 100 / 4 = 75.
            int progress = (downloadTask.getTasks().length - remainCount) * 100 / downloadTask.getTasks().length;
            getProgressDialog(ImagesDownloadActivity.this).updateProgress(progress);

            if (EndCause.COMPLETED.equals(cause)) {
                successCount++;
            }

            // Shows an error toast only for causes other than completion or cancellation, and only
            // when an exception is supplied.
            if (!EndCause.COMPLETED.equals(cause) && !EndCause.CANCELED.equals(cause)) {
                if (e != null) {
                    ToastUtils.shortBottomToast(ImagesDownloadActivity.this, "下载失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 保存图片到相册的监听类
     */
    public class SaveImageTaskListener extends BaseDownloadListener {

        /**
         * Per-task progress is ignored; overall progress comes from BatchDownloadListener.taskEnd.
         */
        @Override
        public void onTaskProgress(@NonNull DownloadTask task, long currentOffset) {
        }

        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception e, @NonNull SpeedCalculator model) {
            // Only completed downloads are saved. An exception while saving is logged and does not
            // affect successCount, which counts downloads only.
            if (EndCause.COMPLETED.equals(cause)) {
                try {
                    MediaSaveUtil.saveMedia(getApplicationContext(),
                            Uri.fromFile(task.getFile()),
                            MediaType.IMAGE,
                            task.getFilename(),
                            null,
                            getInfo(task),
                            true);
                } catch (Exception exception) {
                    BuglyLog.e(LOG_TAG, "图集保存到相册失败");
                }
            }
        }

        @Override
        public void onTaskInfo(DownloadTask task, long currentOffset, String key, String value) {
        }
    }

    /**
     * The inner listeners read the current field values through these getters, so they see
     * whichever dialog and button belong to the latest batch.
     */
    public static LoadingDialog getProgressDialog(ImagesDownloadActivity activity) {
        return activity.progressDialog;
    }

    public static TextView getDownloadButton(ImagesDownloadActivity activity) {
        return activity.downloadButton;
    }
}
