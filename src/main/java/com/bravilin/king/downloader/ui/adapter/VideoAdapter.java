/*
 * Binds a list of UrlInfo items to grid cells and picks each cell's tap action in a fixed order:
 * an item with a content Uri opens WxRSingleVideoDownloadActivity with that Uri as the intent
 * data; otherwise, on the WX page, the file path goes to SingleVideoDownloadActivity as
 * {"videoPath": path} JSON; otherwise an image opens ImagePreviewActivity and anything else
 * VideoPlayerActivity. setData swaps the list without notifying, so the caller must notify the
 * adapter afterwards.
 */
package com.bravilin.king.downloader.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.UrlInfo;
import com.bravilin.king.downloader.module.analysis.ImagePreviewActivity;
import com.bravilin.king.downloader.module.analysis.MultiVideoDownloadActivity;
import com.bravilin.king.downloader.module.analysis.SingleVideoDownloadActivity;
import com.bravilin.king.downloader.module.analysis.VideoPlayerActivity;
import com.bravilin.king.downloader.module.analysis.WxRSingleVideoDownloadActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import app.media.download.core.util.GalleryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The grid of a post's or an author's media: each cover with its kind and whether it was queued;
 * a tap plays the video or shows the image. Also the grid of WeChat's cached videos: a local file
 * opens SingleVideoDownloadActivity (an analysis result with only its videoPath), a content Uri
 * (listed through the GalleryHelper's grant) opens its save screen.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {
    private final Activity activity;
    private final MultiVideoDownloadActivity.PageType pageType;
    /**
     * Starts empty so the grid shows nothing before setData; setData keeps the caller's list
     * itself, not a copy.
     */
    private List<UrlInfo> data = new ArrayList<>();

    public VideoAdapter(Activity activity, MultiVideoDownloadActivity.PageType pageType) {
        this.activity = activity;
        this.pageType = pageType;
    }

    public VideoAdapter(Activity activity, MultiVideoDownloadActivity.PageType pageType, GalleryHelper galleryHelper) {
        this(activity, pageType);
    }

    public void setData(List<UrlInfo> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself.
        return new Holder(activity.getLayoutInflater().inflate(R.layout.item_video_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        UrlInfo info = data.get(position);
        // Anything not IMAGE counts as a video, both for the label and for the tap.
        boolean image = MediaType.IMAGE.equals(info.getType());
        holder.cover.setImageURI(info.getImg());
        holder.type.setText(image ? "图片" : "视频");
        holder.added.setVisibility(info.isAdded() ? View.VISIBLE : View.GONE);
        // Every branch sets a new listener, so a reused holder never keeps the action of an item
        // bound to it earlier. The Uri check comes first, so such an item opens its save screen
        // even on the WX page.
        if (info.getVideoUri() != null) {
            holder.itemView.setOnClickListener(v -> activity.startActivity(
                    new Intent(activity, WxRSingleVideoDownloadActivity.class).setData(info.getVideoUri())));
            return;
        }
        if (MultiVideoDownloadActivity.PageType.WX.equals(pageType)) {
            // Example: a path /sdcard/a.mp4 is sent as {"videoPath":"/sdcard/a.mp4"} with the
            // source flag "wx".
            holder.itemView.setOnClickListener(v -> activity.startActivity(new Intent(activity, SingleVideoDownloadActivity.class)
                    .putExtra(SingleVideoDownloadActivity.EXTRA_DATA, new Gson().toJson(Collections.singletonMap("videoPath", info.getVideo())))
                    .putExtra(SingleVideoDownloadActivity.SOURCE_PAGE_FLAG, "wx")));
            return;
        }
        // Images open by their img link and videos by their video link; the video's cover link is
        // not used here.
        holder.itemView.setOnClickListener(v -> activity.startActivity(image
                ? ImagePreviewActivity.urlIntent(activity, info.getImg())
                : VideoPlayerActivity.urlIntent(activity, info.getVideo())));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView cover;
        final TextView type;
        final TextView added;

        Holder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            type = itemView.findViewById(R.id.tv_type);
            added = itemView.findViewById(R.id.tv_added);
        }
    }
}
