package common.app.base.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.DirInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder browser of the save location screen: the built-in folders on top, then the
 * subfolders (hidden ones aside) of the folder being shown. Tapping a folder opens it, and the
 * folder last opened becomes the save folder on offer (getDefaultSaveDir); until then it is the
 * current album folder, whose row is shown selected.
 */
public class DirListAdapter extends BaseAdapter {
    private final Context context;
    private final List<DirInfo> builtInDirs;
    private final List<DirInfo> items = new ArrayList<>();
    private File currentDir;
    private String defaultSaveDir;

    public DirListAdapter(Context context, String albumPath, List<DirInfo> builtInDirs) {
        this.context = context;
        this.defaultSaveDir = albumPath;
        this.builtInDirs = builtInDirs;
    }

    /** Shows the subfolders of dirPath. */
    public void loadDirData(String dirPath) {
        currentDir = new File(dirPath);
        items.clear();
        items.addAll(builtInDirs);
        File[] dirs = currentDir.listFiles(file -> file.isDirectory() && !file.isHidden());
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                items.add(new DirInfo(dir.getAbsolutePath(), dir.getName()));
            }
        }
        notifyDataSetChanged();
    }

    /** Opens the subfolder of this name in the folder shown, or its parent for "..". */
    public void onDirItemClick(String name) {
        File dir = "..".equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
        if (dir != null) {
            open(dir.getAbsolutePath());
        }
    }

    public String getDefaultSaveDir() {
        return defaultSaveDir;
    }

    private void open(String dirPath) {
        defaultSaveDir = dirPath;
        loadDirData(dirPath);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DirInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.layout_dir_item, parent, false));
        DirInfo dir = getItem(position);
        view.setText(dir.getDisplayDirName());
        view.setSelected(dir.getAbsolutePath().equals(defaultSaveDir));
        view.setOnClickListener(v -> open(dir.getAbsolutePath()));
        return view;
    }
}
