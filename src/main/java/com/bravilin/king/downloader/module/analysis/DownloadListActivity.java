/*
 * Lists download tasks served by a bound DownloadService and reacts to taps by task state. Once
 * the binder connects, the adapter is built and refreshList fills it. After that, every
 * DownloadTaskListChangeEvent or DownloadTaskEvent posted on EventBus rebuilds the list on the
 * main thread. refreshList also keeps the screen on while any task is unfinished. The activity
 * unbinds from the service and unregisters from EventBus in onDestroy.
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
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.msg.DownloadTaskEvent;
import com.bravilin.king.downloader.bean.msg.DownloadTaskListChangeEvent;
import com.bravilin.king.downloader.service.DownloadService;

import app.media.download.core.db.DownloadTask;
import app.core.download.task.model.TaskStatus;
import app.core.base.shared.ui.component.DownloadAdapter;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadListActivity extends BaseActivity {

    public ExpandableListView listView;
    public DownloadAdapter adapter;
    /**
     * Holds the same lists handed to the adapter, so groupPosition and childPosition from a click
     * index straight into it; null until the first refresh.
     */
    public List<List<DownloadTask>> taskGroups;
    public RelativeLayout emptyPage;
    /**
     * Null until onServiceConnected runs; the binding is asynchronous.
     */
    public DownloadService.DownloadBinder downloadService;
    public ServiceConnection serviceConnection;
    /**
     * Tracks whether FLAG_KEEP_SCREEN_ON is currently set, so the window flag is only added or
     * cleared when the state actually changes.
     */
    public volatile boolean keepScreenOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(this::onBatchDeleteClick);
        listView = findViewById(R.id.expandable_list_view);
        emptyPage = findViewById(R.id.empty_page);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloadService = (DownloadService.DownloadBinder) service;
                adapter = new DownloadAdapter(DownloadListActivity.this, downloadService);
                listView.setAdapter(adapter);
                refreshList();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // EventBus is registered before the service connects, so events can arrive early;
        // refreshList ignores them while adapter is still null.
        EventBus.getDefault().register(this);
        // Every click is consumed by returning true, including statuses with no action. A live
        // stream still downloading plays from its source URL. Failed tasks show their reason, and
        // completed tasks open the saved file.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            DownloadTask task = taskGroups.get(groupPosition).get(childPosition);
            if (TaskStatus.DOWNLOADING.getCode() == task.getTaskStatus()
                    && MediaType.LIVE.equals(task.getTaskData().getMediaType())) {
                Intent playIntent = VideoPlayerActivity.urlIntent(this, task.getTaskData().getVideo());
                startActivity(playIntent);
            } else if (TaskStatus.DOWNLOAD_FAIL.getCode() == task.getTaskStatus()
                    || TaskStatus.CONVERT_FAIL.getCode() == task.getTaskStatus()
                    || TaskStatus.FAIL.getCode() == task.getTaskStatus()) {
                ToastUtils.shortCenterToast(this, "失败原因: " + task.getFailReason());
            } else if (TaskStatus.COMPLETE.getCode() == task.getTaskStatus()) {
                // A completed record whose file is gone offers to delete the record through the
                // service rather than opening a missing file.
                if (!isPathExists(task.getTaskData().getFinalFilePath())) {
                    new AlertDialogBuilder(this)
                            .setTitle("温馨提示")
                            .setMessage("文件已被删除或移动，请检查本地相册。是否移除此记录？")
                            .setPositiveButton("移除", v1 -> downloadService.deleteTask(task.getId()))
                            .setNegativeButton("取消", null)
                            .show();
                    return true;
                }
                if (MediaType.IMAGE.equals(task.getTaskData().getMediaType())) {
                    Intent photoIntent = ImagePreviewActivity.pathIntent(this, task.getTaskData().getFinalFilePath());
                    startActivity(photoIntent);
                } else {
                    Intent playIntent = VideoPlayerActivity.pathIntent(this, task.getTaskData().getFinalFilePath());
                    startActivity(playIntent);
                }
            }
            return true;
        });
    }

    private void onBatchDeleteClick(View view) {
        new AlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage("将批量删除列表中所有「非下载中」的记录，是否批量删除？")
                .showMessageCenter()
                .setPositiveButton("批量删除", v -> downloadService.deleteAllNotDownloadingRecord())
                .setNegativeButton("取消", null)
                .show();
    }

    private boolean isPathExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        boolean exists;
        if (path.startsWith("content://")) {
            DocumentFile file = DocumentFile.fromSingleUri(this, Uri.parse(path));
            exists = file.exists();
        } else {
            exists = new File(path).exists();
        }
        return exists;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListEvent(DownloadTaskListChangeEvent event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(DownloadTaskEvent event) {
        refreshList();
    }

    /**
     * Builds at most two groups, unfinished first and then completed, and skips a group when its
     * list is empty. For example, with no unfinished tasks and three completed ones, there is only
     * one group, "下载完成", at groupPosition 0. Group positions therefore do not mean a fixed status.
     */
    private void refreshList() {
        if (adapter == null) return;
        List<DownloadTask> uncompletedList = downloadService.getUncompletedTaskList();
        List<DownloadTask> completeList = downloadService.getCompletedTaskList();
        taskGroups = new ArrayList<>();
        List<String> taskGroupNames = new ArrayList<>();
        if (!uncompletedList.isEmpty()) {
            taskGroupNames.add("正在下载");
            taskGroups.add(uncompletedList);
            // The screen stays on only while the unfinished group exists; the first refresh that
            // finds it empty clears the flag.
            if (!keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOn = true;
            }
        } else if (keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = false;
        }
        if (!completeList.isEmpty()) {
            taskGroupNames.add("下载完成");
            taskGroups.add(completeList);
        }
        // The empty page is shown only when both lists are empty.
        if (taskGroups.isEmpty()) {
            emptyPage.setVisibility(View.VISIBLE);
        } else {
            emptyPage.setVisibility(View.GONE);
        }
        adapter.setData(taskGroupNames, taskGroups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
