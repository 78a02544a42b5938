/*
 * Base class for single-selection lists. The adapter serves as the click listener for its item
 * views and maps the clicked view's id to a position through getPositionById. It then calls
 * onSelectionChanged for the holders at the old and new positions, using the attached RecyclerView
 * to find them.
 */
package com.ixlevia.photostudio.visual.templates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List with one selected item. A click takes the position from the clicked view's id and tells
 * the holders of the old and the new selection.
 */
public abstract class BaseTemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    protected Context context;
    /**
     * A value of -1 means nothing is selected; no holder exists at -1, so notifySelection calls
     * nothing for it.
     */
    protected int selectedPosition = -1;
    private RecyclerView recyclerView;

    public BaseTemplateAdapter(Context context) {
        this.context = context;
    }

    public abstract int getPositionById(int id);

    public abstract void onSelectionChanged(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This reference lets notifySelection reach the on-screen holders; it is cleared on
        // detach.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public void onClick(View v) {
        int oldPosition = selectedPosition;
        selectedPosition = getPositionById(v.getId());
        // The old position is notified before the new one, so the previous item can clear its
        // state first. Clicking the selected item again notifies the same holder twice.
        notifySelection(oldPosition);
        notifySelection(selectedPosition);
    }

    private void notifySelection(int position) {
        // Yields null when the adapter is detached or the row is off screen. Such rows get no
        // callback, so subclasses must draw the selection from selectedPosition when binding.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder != null) {
            onSelectionChanged(holder, position);
        }
    }
}
