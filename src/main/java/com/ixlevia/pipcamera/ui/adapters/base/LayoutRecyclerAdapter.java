package com.ixlevia.pipcamera.ui.adapters.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * ArrayRecyclerAdapter implementation which creates ViewHolders from Layout Ids
 * Implementing classes have to override {@link #createHolder(View, int)} and
 * {@link #bindHolder(RecyclerView.ViewHolder, int, int)}
 * to create and bind their ViewHolders
 *
 * @param <T>  The item data type
 * @param <VH> {@link android.support.v7.widget.RecyclerView.ViewHolder}
 */
public abstract class LayoutRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends ArrayRecyclerAdapter<T, VH> {

    protected abstract VH createHolder(View rootView, int viewType);

    protected abstract void bindHolder(VH holder, int position, int viewType);

    /**
     * The view type is looked up again for each bind so subclasses receive it without calling
     * getItemViewType themselves.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindHolder(holder, position, getItemViewType(position));
    }

    @Override
    public abstract int getItemViewType(int position);

    protected abstract int getLayoutId(int viewType);

    /**
     * Inflating with the parent but attachToRoot false applies the parent's layout params; the
     * holder is attached by RecyclerView itself.
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);

        return createHolder(view, viewType);
    }

    public LayoutRecyclerAdapter() {
    }

    public LayoutRecyclerAdapter(Collection<T> collection) {
        super(collection);
    }

}
