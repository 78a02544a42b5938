package com.ixlevia.pipcamera.scroll;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f_2;
import com.bumptech.glide.h;

/**
 * Passes scroll events to a Glide preloader through the AbsListView adapter.
 */
public final class PreloadScrollListener<T> extends RecyclerView.OnScrollListener {
    private final LegacyScrollListener adapter;

    public PreloadScrollListener(h requestManager, f_2.a<T> sizeProvider, f_2.b<T> layoutHelper, int preloadItemCount) {
        f_2<T> preloader = new f_2<>(requestManager, sizeProvider, layoutHelper, preloadItemCount);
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
