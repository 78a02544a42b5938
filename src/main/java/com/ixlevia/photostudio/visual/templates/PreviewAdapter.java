/*
 * Shows a list of image URLs as fixed-size square ImageViews and loads each one with Glide on
 * bind. setData swaps in a new list and redraws every row.
 */
package com.ixlevia.photostudio.visual.templates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Square preview pictures of a pack, loaded from their URLs.
 */
public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int previewSize;
    /**
     * Starts as an empty list, so getItemCount returns 0 before setData. setData then keeps the
     * caller's list by reference.
     */
    private List<String> urls = new ArrayList<>();

    public PreviewAdapter(Context context, int previewSize) {
        this.context = context;
        this.previewSize = previewSize;
    }

    public void setData(List<String> urls) {
        this.urls = urls;
        // A whole-list refresh, since the new list may differ from the old one in size and order.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Width and height are both previewSize pixels. CENTER_CROP fills the square and crops the
        // longer side of the picture.
        view.setLayoutParams(new RecyclerView.LayoutParams(previewSize, previewSize));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Glide replaces any earlier request on the same ImageView, so a recycled holder does not
        // end up showing the previous URL's picture.
        Glide.with(context).load(urls.get(position)).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }
}
