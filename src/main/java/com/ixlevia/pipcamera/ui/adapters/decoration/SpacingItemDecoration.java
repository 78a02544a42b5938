package com.ixlevia.pipcamera.ui.adapters.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * provides a constant value of spacing to be added to every {@link RecyclerView} item view
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private boolean includeEdge = false;
    private int spacing;
    private int halfSpacing;
    private int edgeSpacing;
    private int halfEdgeSpacing;

    public SpacingItemDecoration(boolean includeEdge, int spacing, int edgeSpacing) {
        this.includeEdge = includeEdge;
        this.spacing = spacing;
        // Half values are taken by shift, rounding down for odd sizes; spacing 5 gives halfSpacing
        // 2.
        halfSpacing = this.spacing >> 1;
        this.edgeSpacing = edgeSpacing;
        halfEdgeSpacing = this.edgeSpacing >> 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        // amounts subtracted from the full spacing on each side
        int right = includeEdge ? 0 : halfSpacing;
        int bottom = includeEdge ? halfEdgeSpacing : 0;

        int left = right;
        int top = bottom;

        // The first item keeps the full leading offset, so the outer edge is not halved like the
        // gaps between items.
        if (position == 0)
            if (includeEdge)
                top = 0;
            else
                left = 0;

        // The adapter must be attached here or this call throws.
        int itemCount = parent.getAdapter().getItemCount();
        // the last item keeps the full spacing on its trailing side
        if (position == itemCount - 1)
            if (includeEdge)
                bottom = 0;
            else
                right = 0;

        // With includeEdge false and spacing 10, inner items get 5 on each side, giving 10 between
        // neighbours, while the ends keep 10.
        outRect.set(spacing - left, edgeSpacing - top, spacing - right, edgeSpacing - bottom);
    }

}
