/*
 * Lets an AbsListView.OnScrollListener, such as Glide's list preloader, follow a RecyclerView.
 * Scroll-state changes are mapped to the matching list states. Each scroll computes the first
 * visible position, a visible count and the total item count, and forwards them only when one of
 * the three differs from the last forwarded values. The RecyclerView needs a LinearLayoutManager
 * and an adapter, and the wrapped listener always receives null as its view.
 */
package com.ixlevia.pipcamera.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

/**
 * Forwards RecyclerView scroll events to an AbsListView.OnScrollListener.
 */
public final class LegacyScrollListener extends RecyclerView.OnScrollListener {
    private final AbsListView.OnScrollListener listener;
    /**
     * The -1 starting values make the first onScrolled call always forward.
     */
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    public LegacyScrollListener(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int absListViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                absListViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                absListViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                absListViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
            default:
                // Any state not listed maps to Integer.MIN_VALUE, which is none of the list
                // states.
                absListViewScrollState = Integer.MIN_VALUE;
                break;
        }
        listener.onScrollStateChanged(null, absListViewScrollState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Casting to LinearLayoutManager throws ClassCastException for any other layout manager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // This is the difference between the first and last visible positions. For example,
        // positions 4 through 9 give 5.
        int visibleItemCount = Math.abs(firstVisibleItem - layoutManager.findLastVisibleItemPosition());
        int totalItemCount = recyclerView.getAdapter().getItemCount();
        // Skips repeat callbacks while scrolling stays within the same set of items, so the
        // listener sees only real changes.
        if (firstVisibleItem != lastFirstVisible || visibleItemCount != lastVisibleCount || totalItemCount != lastItemCount) {
            listener.onScroll(null, firstVisibleItem, visibleItemCount, totalItemCount);
            lastFirstVisible = firstVisibleItem;
            lastVisibleCount = visibleItemCount;
            lastItemCount = totalItemCount;
        }
    }
}
