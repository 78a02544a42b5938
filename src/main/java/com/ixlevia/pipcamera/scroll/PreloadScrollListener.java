/*
 * RecyclerView listener that preloads images with Glide. It builds a ListPreloader from the given
 * request manager, model provider, size provider and item count, then wraps it in
 * LegacyScrollListener. Only onScrolled is forwarded; scroll-state changes are not passed on.
 */
package com.ixlevia.pipcamera.scroll;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

public final class PreloadScrollListener<T> extends RecyclerView.OnScrollListener {
    private final LegacyScrollListener scrollListener;

    public PreloadScrollListener(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> modelProvider, ListPreloader.PreloadSizeProvider<T> sizeProvider, int preloadItemCount) {
        // preloadItemCount is passed unchanged to the preloader, which uses it as the number of
        // items to load ahead.
        ListPreloader<T> preloader = new ListPreloader<>(requestManager, modelProvider, sizeProvider, preloadItemCount);
        this.scrollListener = new LegacyScrollListener(preloader);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        scrollListener.onScrolled(recyclerView, dx, dy);
    }
}
