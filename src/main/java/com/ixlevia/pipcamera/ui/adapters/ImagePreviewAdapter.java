/*
 * Shows media-store images as square previewSize cells. Each cell is loaded by cloning one shared
 * Glide RequestBuilder and keying it with a MediaStoreSignature built from the item's MIME type,
 * modification date and orientation, so an edited image gets a fresh cache entry. The same
 * clone-and-sign request serves Glide's ListPreloader, which asks this class for one item per
 * position and a fixed size. Each bound image view takes its position as its id, and a tap reports
 * that position to the listener, which is the context when it implements OnItemClickListener.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ixlevia.pipcamera.callbacks.OnItemClickListener;
import com.ixlevia.pipcamera.data.MediaStoreData;
import com.ixlevia.pipcamera_ce.R;

import java.util.Collections;
import java.util.List;

public class ImagePreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener,
        ListPreloader.PreloadModelProvider<MediaStoreData>, ListPreloader.PreloadSizeProvider<MediaStoreData>,
        RequestListener<Drawable> {

    private Context context;
    private OnItemClickListener listener;
    private List<MediaStoreData> items;
    /**
     * Shared template; every use clones it first because apply and load change the builder they
     * are called on.
     */
    private final RequestBuilder<Drawable> requestBuilder;
    private int[] sizes;
    private int previewSize;

    public ImagePreviewAdapter(Context context, List<MediaStoreData> items, RequestBuilder<Drawable> requestBuilder, int previewSize) {
        this.context = context;
        this.previewSize = previewSize;
        this.items = items;
        if (context instanceof OnItemClickListener) {
            listener = (OnItemClickListener) context;
        }
        // The same array answers every preload request, with width and height both previewSize.
        sizes = new int[] {previewSize, previewSize};
        this.requestBuilder = requestBuilder;
    }

    public RequestBuilder getPreloadRequestBuilder(MediaStoreData data) {
        MediaStoreSignature signature = new MediaStoreSignature(data.mimeType, data.dateModified, data.orientation);

        return requestBuilder.clone().apply(new RequestOptions().signature(signature)).load(data.uri);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.image_preview_item, parent, false);
        // Inflating against parent without attaching gives the view RecyclerView params, which are
        // then replaced by a fixed previewSize square.
        v.setLayoutParams(new RecyclerView.LayoutParams(previewSize, previewSize));
        return new ViewHolder(v);
    }

    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        return Collections.singletonList(items.get(position));
    }

    public void bindHolder(ViewHolder holder, int position) {
        // The position doubles as the view id that onClick sends as both position and id; it is
        // rewritten on each bind, so a recycled view reports its new position.
        holder.imageView.setId(position);
        holder.imageView.setOnClickListener(this);

        MediaStoreData data = items.get(position);

        MediaStoreSignature signature = new MediaStoreSignature(data.mimeType, data.dateModified, data.orientation);
        requestBuilder.clone().apply(RequestOptions.centerCropTransform().signature(signature)).load(data.uri).into(holder.imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    public void setItems(List<MediaStoreData> list) {
        // A null list is replaced by an immutable empty list, giving a count of 0.
        items = list == null ? Collections.EMPTY_LIST : list;
        notifyDataSetChanged();
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false from both callbacks lets Glide go on with its default handling of the
        // target.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public int[] getPreloadSize(MediaStoreData item, int adapterPosition, int itemPosition) {
        return sizes;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public MediaStoreData getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(this, v, v.getId(), v.getId());
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_view)
        ImageView imageView;


        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
