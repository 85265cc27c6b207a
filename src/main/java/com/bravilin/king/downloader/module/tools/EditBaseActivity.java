/*
 * Base activity for the editing screens: it makes the status bar translucent, pads a toolbar below
 * that bar, pins resources to default configuration, and guards leaving the screen. Subclasses set
 * allowExit once their work is saved. Until then the back key and the toolbar home button ask for
 * confirmation before finishing.
 */
package com.bravilin.king.downloader.module.tools;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravilin.king.downloader.R;

import com.blankj.utilcode.util.BarUtils;
import app.shared.core.common.util.AlertDialogBuilder;

public class EditBaseActivity extends AppCompatActivity {

    public boolean allowExit;

    public int state = 1;

    /** Request code under which the subclasses open PreviewActivity, whose result says "saved". */
    public int previewRequestCode = 2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The translucent flag makes content draw under the status bar, so setupToolbar adds the
        // status bar height to the toolbar's top padding to keep it below the bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
    }

    public void setupToolbar(Toolbar toolbar) {

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // 不显示系统默认的返回图标
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setBackgroundColor(getResources().getColor(R.color.boxing_gray1));
        toolbar.setPadding(
                toolbar.getPaddingLeft(),
                toolbar.getPaddingTop() + BarUtils.getStatusBarHeight(),
                toolbar.getPaddingRight(),
                toolbar.getPaddingBottom());
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // On every call the resources are reset to Configuration defaults (for example a font
        // scale of 1), so user display settings do not alter these screens.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Once allowExit is set the screen closes at once. Otherwise only the dialog's negative
        // button finishes it, and the positive button gets no listener.
        if (allowExit) {
            finish();
        } else {
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage(getString(R.string.back_notice))
                    .showMessageCenter()
                    .setPositiveButton("取消", null)
                    .setNegativeButton("确定", v -> finish()).show();
        }
    }
}
