/*
 * Feeds an ExpandableListView with download tasks in named groups. setData takes two parallel
 * lists, group names and task lists, and a group position indexes both, so they must be the same
 * length. Each child row shows the task's title and status, and its buttons call the
 * DownloadService binder with the task id to retry or delete. Groups expand themselves as they are
 * drawn.
 */
package app.core.base.shared.ui.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

import app.core.download.task.model.TaskStatus;
import app.media.download.core.db.DownloadTask;

/**
 * The download list's groups ("downloading", "finished") and their tasks: title, status with
 * progress, a retry button for a failed download or conversion, and a delete button.
 */
public class DownloadAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final DownloadService.DownloadBinder binder;
    private List<String> groupNames = new ArrayList<>();
    private List<List<DownloadTask>> groups = new ArrayList<>();

    public DownloadAdapter(Activity activity, DownloadService.DownloadBinder binder) {
        this.activity = activity;
        this.binder = binder;
    }

    /**
     * Keeps the given lists as they are, with no copy and no change notification; the caller must
     * call notifyDataSetChanged for the list to redraw.
     */
    public void setData(List<String> groupNames, List<List<DownloadTask>> groups) {
        this.groupNames = groupNames;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses the database row id. hasStableIds returns false, so the list does not rely on these
        // ids across data changes.
        return groups.get(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is a TextView, which is what the platform's
        // simple_expandable_list_item_1 inflates to.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        // Shows the group name with its task count, e.g. "name (3)".
        view.setText(groupNames.get(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
        // A collapsed group is expanded by a posted call, after the current layout pass rather
        // than while the list is building its views.
        if (!isExpanded) {
            // both groups show their tasks
            parent.post(() -> ((ExpandableListView) parent).expandGroup(groupPosition));
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_download_task, parent, false);
        DownloadTask task = groups.get(groupPosition).get(childPosition);
        int status = task.getTaskStatus();
        ((TextView) view.findViewById(R.id.tv_task_title)).setText(task.getTaskData().getTitle());
        ((TextView) view.findViewById(R.id.tv_task_status)).setText(statusText(task));
        View retry = view.findViewById(R.id.btn_task_retry);
        // Retry is shown only for DOWNLOAD_FAIL and CONVERT_FAIL; the plain FAIL status gets no
        // retry button.
        retry.setVisibility(status == TaskStatus.DOWNLOAD_FAIL.getCode() || status == TaskStatus.CONVERT_FAIL.getCode() ? View.VISIBLE : View.GONE);
        // Uses the status read when the row was bound. DOWNLOAD_FAIL retries the download; any
        // other status retries the conversion, and CONVERT_FAIL is the only other status that
        // shows the button.
        retry.setOnClickListener(v -> {
            if (status == TaskStatus.DOWNLOAD_FAIL.getCode()) {
                binder.retryDownload(task.getId());
            } else {
                binder.retryConvert(task.getId());
            }
        });
        // Delete is wired for every task, whatever its status.
        view.findViewById(R.id.btn_task_delete).setOnClickListener(v -> binder.deleteTask(task.getId()));
        return view;
    }

    private static String statusText(DownloadTask task) {
        // Progress text is added after a space only when the task has some.
        String progress = task.getTaskProcess() == null ? "" : " " + task.getTaskProcess();
        int status = task.getTaskStatus();
        if (status == TaskStatus.DOWNLOADING.getCode()) return "下载中" + progress;
        if (status == TaskStatus.AUDIO_DOWNLOADING.getCode()) return "音频下载中" + progress;
        if (status == TaskStatus.WAITING_CONVERT.getCode()) return "等待转码";
        if (status == TaskStatus.CONVERTING.getCode()) return "转码中" + progress;
        if (status == TaskStatus.COMPLETE.getCode()) return "下载完成";
        if (status == TaskStatus.DOWNLOAD_FAIL.getCode()) return "下载失败";
        if (status == TaskStatus.CONVERT_FAIL.getCode()) return "转码失败";
        if (status == TaskStatus.FAIL.getCode()) return "失败";
        // Any other code, WAITING and DELETE included, falls back to the waiting label.
        return "等待中";
    }
}
