/*
 * Feeds a RecyclerView with background photo thumbnails followed by one gallery cell, using the
 * items list held by its base adapter. The selection is kept as a reference to the chosen
 * PhotoPath. It is set by setSelectedIndex or addPhoto, and each change re-binds only the old and
 * new cells. Photo cells load thumbnails with Glide, and taps are handed to the base class's
 * dispatch methods with the holder's adapter position.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.ui.adapters.base.LayoutRecyclerAdapter;
import com.ixlevia.pipcamera_ce.R;

import java.util.Collection;

public class BackgroundAdapter extends LayoutRecyclerAdapter<PhotoPath, RecyclerView.ViewHolder> {
    /**
     * Compared with == in bindHolder, so it must be the instance stored in items; setSelectedIndex
     * takes it from the list.
     */
    private PhotoPath selectedPhoto;
    private final int itemWidth;
    private final int itemHeight;

    public BackgroundAdapter() {
        itemWidth = 0;
        itemHeight = 1;
    }

    public BackgroundAdapter(Collection<PhotoPath> collection) {
        super(collection);
        itemWidth = 0;
        itemHeight = 1;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        // Type 0 is a photo cell and any other type is the gallery cell; getLayoutId gives both
        // the same layout.
        return viewType != 0 ? new GalleryViewHolder(view) : new BackgroundViewHolder(view);
    }

    /**
     * index must be -1, which clears the selection, or a valid position. Example: with photo 2
     * selected, setSelectedIndex(4) finds oldIndex 2, stores items[4] and re-binds positions 2 and
     * 4. A selected photo that is no longer in the list gives oldIndex -1 and is not re-bound.
     */
    public void setSelectedIndex(int index) {
        int oldIndex = -1;
        if (selectedPhoto != null) {
            oldIndex = items.indexOf(selectedPhoto);
        }
        selectedPhoto = index != -1 ? items.get(index) : null;
        if (oldIndex != -1) {
            notifyItemChanged(oldIndex);
        }
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        if (viewType == 0) {
            BackgroundViewHolder h = (BackgroundViewHolder) holder;
            PhotoPath pp = getItem(position);
            h.bindPhoto(pp);
            h.setSelected(pp == selectedPhoto);
        }
    }

    public void addPhoto(PhotoPath photo) {
        // Replaces an equal photo in place and selects it. A photo not in the list is added after
        // the others, before the gallery button, and selected.
        int index = items.indexOf(photo);
        // indexOf uses equals, so an equal instance replaces the stored one; setSelectedIndex then
        // selects the new instance, and its notify is what re-binds that cell.
        if (index != -1) {
            items.set(index, photo);
        } else {
            items.add(photo);
            index = items.size() - 1;
            notifyItemInserted(index);
        }

        setSelectedIndex(index);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_preview_bg;
    }

    @Override
    public int getItemCount() {
        // The extra cell is the gallery button, so an empty list still shows one cell.
        return super.getItemCount() + 1;
    }

    // the position after the photos holds the gallery button
    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(this);
            imageView.setImageResource(R.drawable.ic_gallery);
        }

        @Override
        public void onClick(View v) {
            // Gallery taps pass 1 as the first argument, while a tap on a photo's selection mark
            // passes 2.
            dispatchRangeChanged(1, getAdapterPosition());
        }
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private PhotoPath photo;
        private ImageView imageView;
        private View selectionView;

        public BackgroundViewHolder(View itemView) {
            super(itemView);

            selectionView = itemView.findViewById(R.id.selection);
            imageView = itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(this);
            selectionView.setOnClickListener(this);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        void bindPhoto(PhotoPath photo) {
            // An equal photo skips the reload, as happens on selection re-binds. this.photo is set
            // before loading, so a photo whose URI fails is not tried again while it stays bound.
            if (this.photo == null || !this.photo.equals(photo)) {
                this.photo = photo;
                RequestBuilder<Drawable> rb = null;
                String path = photo.getPath();
                // A non-empty file path wins; the URI string is used only when the path is null or
                // empty.
                if (path != null && !path.isEmpty()) {
                    rb = Glide.with(imageView).load(path);
                } else {
                    try {
                        Uri uri = Uri.parse(photo.getUri());
                        rb = Glide.with(imageView).load(uri);
                    } catch (Exception e) {
                        // A failed URI parse is logged, and the previous photo's image is cleared.
                        Log.e(getClass().getSimpleName(), null, e);
                        Glide.with(imageView).clear(imageView);
                    }
                }

                if (rb != null) {
                    // Thumbnails are center-cropped at 200 by 200 pixels, and only the source data
                    // goes to Glide's disk cache.
                    rb.apply(RequestOptions.centerCropTransform().override(200, 200).diskCacheStrategy(DiskCacheStrategy.DATA)).into(imageView);
                }
            }
        }

        void setSelected(boolean selected) {
            selectionView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.image_view) {
                dispatchItemChanged(getAdapterPosition());
            } else if (v.getId() == R.id.selection) {
                dispatchRangeChanged(2, getAdapterPosition());
            }
        }
    }
}
