/*
 * Lets the user browse directories and choose the default download location. The adapter gets the
 * external storage root as a built-in entry plus the current album path, and starts listing at
 * that path's parent folder. Confirming in the OK dialog saves the adapter's chosen directory as
 * the default storage path and closes; declining closes without saving.
 */
package com.bravilin.king.downloader.module.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.DirInfo;

import common.app.base.core.ui.adapter.DirListAdapter;
import app.shared.core.common.util.StoragePathUtils;
import app.shared.core.common.util.AlertDialogBuilder;
import com.blankj.utilcode.util.PathUtils;

import java.io.File;
import java.util.List;

public class SaveLocationActivity extends BaseActivity {
    public ListView dirListView;
    public DirListAdapter dirAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_location);
        setupToolbar(findViewById(R.id.toolbar));

        dirListView = findViewById(R.id.save_location_list_view);
        dirListView.setEmptyView(findViewById(R.id.save_location_list_view_empty));

        final List<DirInfo> builtInDirs = Lists.newArrayList();
        builtInDirs.add(new DirInfo(PathUtils.getExternalStoragePath(), "手机存储"));

        dirAdapter = new DirListAdapter(this,
                StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(), builtInDirs);
        dirListView.setAdapter(dirAdapter);
        dirAdapter.loadDirData(new File(StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath()).getParent());

        findViewById(R.id.btn_ok).setOnClickListener((v) -> new AlertDialogBuilder(this)
                .setTitle("确认修改默认下载位置吗？")
                .setMessage("修改后，该APP里所有视频图片下载/编辑功能默认的存储路径将被改变。请谨慎操作！")
                .setPositiveButton("确认修改", confirmView -> {
                    StoragePathUtils.setDefaultStoragePath(dirAdapter.getDefaultSaveDir());
                    finish();
                })
                .setNegativeButton("暂不修改", cancelView -> finish())
                .show());

        // Passing ".." to the adapter's item handler moves the listing up one level, the same as
        // tapping a parent entry.
        findViewById(R.id.layout_up_level).setOnClickListener((v) -> dirAdapter.onDirItemClick(".."));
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
