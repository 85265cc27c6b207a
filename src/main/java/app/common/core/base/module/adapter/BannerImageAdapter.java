/*
 * Binds a list of image URLs to the carousel's pages. Each page is a Fresco drawee built in code
 * and loaded from its URL when bound.
 */
package app.common.core.base.module.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * The images of a post in the carousel, one page each.
 */
public class BannerImageAdapter extends BannerAdapter<String, BannerImageAdapter.Holder> {

    public BannerImageAdapter(List<String> urls) {
        super(urls);
    }

    @Override
    public Holder onCreateHolder(ViewGroup parent, int viewType) {
        SimpleDraweeView image = new SimpleDraweeView(parent.getContext());
        // MATCH_PARENT in both directions so each image fills its page.
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(image);
    }

    /**
     * The cast holds because onCreateHolder only builds Holders around a SimpleDraweeView.
     */
    @Override
    public void onBindView(Holder holder, String url, int position, int size) {
        ((SimpleDraweeView) holder.itemView).setImageURI(url);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull SimpleDraweeView itemView) {
            super(itemView);
        }
    }
}
