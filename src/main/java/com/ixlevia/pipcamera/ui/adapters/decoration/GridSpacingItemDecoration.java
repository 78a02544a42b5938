/*
 * Spaces the items of a grid with a fixed column count by setting padding on each item view. The
 * outer edges and the gaps between columns get equal spacing, and only the first row gets top
 * spacing.
 */
package com.ixlevia.pipcamera.ui.adapters.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * can be used with any {@link RecyclerView} instance using {@link GridLayoutManager}
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // spacing - column * ((1f / spanCount) * spacing)
        int left = spacing - column * spacing / spanCount;
        // With spanCount 3 and spacing 30, the columns get left/right 30/10, 20/20 and 10/30, so
        // each gap between neighbours sums to 30, like the outer edges.
        int right = (column + 1) * spacing / spanCount;

        // Only positions below spanCount (the first row) get top spacing, while every row gets
        // bottom spacing, so rows end up one spacing apart.
        int top = position < spanCount ? spacing : 0;
        int bottom = spacing;

        view.setPadding(left, top, right, bottom);
    }

}
