/*
 * Lists content packs as circular icons, loaded with Glide from the URI that the pack registry
 * gives for each pack id. Each icon view carries the pack id as its view id and its bind-time
 * position in a tag. A tap hands both to the listener, which is the context when it implements
 * OnItemClickListener, or whatever setListener set last.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.pipcamera.callbacks.OnItemClickListener;
import com.ixlevia.pipcamera.helpers.CircleCropTransformation;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

public class PackagesAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private OnItemClickListener listener;

    private RequestOptions options;

    private List<ContentPack> packages;

    public PackagesAdapter(Context context, List<ContentPack> packages) {
        this.context = context;
        this.packages = packages;
        if (context instanceof OnItemClickListener) {
            listener = (OnItemClickListener) context;
        }

        // Built once and reused for every icon: transformed output is disk-cached, animation is
        // off and each image is cropped to a circle.
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().transform(new CircleCropTransformation());
    }

    /**
     * Linear scan returning the first position whose pack has the given id, or -1 when none does.
     */
    public int getPositionOf(int id) {
        for (int i = 0; i < packages.size(); i++) {
            if (id == packages.get(i).getId()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PackageViewHolder createHolder(ViewGroup parent, int viewType) {
        // With no root, the layout_ attributes on item_pack's root are dropped, and RecyclerView
        // gives the view its layout manager's default params.
        View v = View.inflate(context, R.layout.item_pack, null);
        return new PackageViewHolder(v);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final PackageViewHolder holder, int position) {
        final int packId = packages.get(position).getId();
        holder.imageView.setId(packId);
        // onClick unboxes this tag, so every bound icon must carry it.
        holder.imageView.setTag(R.id.position_tag, position);
        holder.imageView.setOnClickListener(this);
        Glide.with(context).load(AppContext.getPackRegistry().getPackUri(packId))
                .apply(options).into(holder.imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PackageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(this, v, (Integer) v.getTag(R.id.position_tag), v.getId());
        }
    }

    static class PackageViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_view)
        ImageView imageView;

        @BindView(R.id.new_pack_view)
        ImageView newPackView;


        PackageViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
