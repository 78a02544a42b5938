package com.ixlevia.pipcamera.scroll;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * Passes scroll events to a Glide preloader through the AbsListView adapter.
 */
public final class PreloadScrollListener<T> extends RecyclerView.OnScrollListener {
    private final LegacyScrollListener adapter;

    public PreloadScrollListener(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> sizeProvider, ListPreloader.PreloadSizeProvider<T> layoutHelper, int preloadItemCount) {
        ListPreloader<T> preloader = new ListPreloader<>(requestManager, sizeProvider, layoutHelper, preloadItemCount);
        this.adapter = new LegacyScrollListener(preloader);
    }

    /**
     * Only onScrolled is forwarded, so the preloader never gets scroll-state changes.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        adapter.onScrolled(recyclerView, dx, dy);
    }
}
