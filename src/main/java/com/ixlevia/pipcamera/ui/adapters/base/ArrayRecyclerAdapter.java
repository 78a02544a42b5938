/*
 * Holds adapter items in an ArrayList that the RecyclerView reads directly. Optional single
 * listeners for item and range changes are fired by subclasses through the protected dispatch
 * methods. getItem returns null for out-of-range positions, and item ids are simply the positions.
 */
package com.ixlevia.pipcamera.ui.adapters.base;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList Backed RecyclerView.Adapter implementation
 *
 * @param <T>  The item data type
 * @param <VH> {@link android.support.v7.widget.RecyclerView.ViewHolder}
 */
public abstract class ArrayRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemChangedListener {
        void onItemChanged(ArrayRecyclerAdapter<?, ?> sender, int index);
    }

    public interface OnRangeChangedListener {
        void onRangeChanged(ArrayRecyclerAdapter<?, ?> sender, int start, int count);
    }

    /**
     * Subclasses change this list directly, and getItemCount reads its size on every call.
     */
    protected ArrayList<T> items = new ArrayList<>();

    /**
     * Does nothing when no range listener is set; otherwise the listener gets this adapter as
     * sender with the same start and count.
     */
    protected void dispatchRangeChanged(int start, int count) {
        if (rangeListener != null) {
            rangeListener.onRangeChanged(this, start, count);
        }
    }

    private OnRangeChangedListener rangeListener;

    public void setItemListener(OnItemChangedListener listener) {
        itemListener = listener;
    }

    private OnItemChangedListener itemListener;

    public void setRangeListener(OnRangeChangedListener listener) {
        rangeListener = listener;
    }

    /**
     * Returns null instead of throwing for a negative index or one at or past the end, e.g.
     * position 3 on a three-item list.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size())
            return null;

        return items.get(position);
    }

    protected void dispatchItemChanged(int position) {
        if (itemListener != null) {
            itemListener.onItemChanged(this, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever it moves in the list.
        return position;
    }

    public ArrayRecyclerAdapter() {
    }

    public ArrayRecyclerAdapter(Collection<T> items) {
        // The ArrayList constructor copies the collection, so later changes to it do not reach the
        // adapter; a null collection throws.
        this.items = new ArrayList<>(items);
    }

}
