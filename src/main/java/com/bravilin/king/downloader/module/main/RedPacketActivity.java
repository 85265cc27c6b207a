/*
 * Shows a list of entries parsed as JSON from the app config value "red_packet_data". Each entry
 * becomes one inflated row with a title and a description, and tapping a row opens the entry's URL
 * through an ACTION_VIEW intent. The toolbar home button behaves like the back button.
 */
package com.bravilin.king.downloader.module.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.RedPacketItem;

import com.blankj.utilcode.util.GsonUtils;

import java.util.List;

public class RedPacketActivity extends BaseActivity {

    /**
     * Starts as an empty list and is replaced by the parsed config list each time loadRedPackets
     * runs.
     */
    public List<RedPacketItem> redPackets = Lists.newArrayList();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpacket);
        setupToolbar(findViewById(R.id.toolbar));
        loadRedPackets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadRedPackets() {
        LinearLayout container = findViewById(R.id.red_packet_container);
        // Clearing first means a repeated call rebuilds the rows instead of appending a second
        // copy of every entry.
        container.removeAllViews();
        redPackets = GsonUtils.fromJson(KingApp.SharedInstance().getConfigValue("red_packet_data"),
                new TypeToken<List<RedPacketItem>>() {
                }.getType());
        for (RedPacketItem p : redPackets) {
            // The row is inflated with the container as parent but not attached (false), so the
            // container supplies the layout params and the addView call below attaches it exactly
            // once.
            View view = getLayoutInflater().inflate(R.layout.layout_redpacket_item, container, false);
            TextView title = view.findViewById(R.id.tv_title);
            TextView desc = view.findViewById(R.id.tv_desc);
            title.setText(p.getTitle());
            desc.setText(p.getDesc());
            // The lambda captures this loop's entry p, so each row opens its own URL rather than
            // the last one.
            view.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getUrl()))));
            container.addView(view);
        }
    }
}
