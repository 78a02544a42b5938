/*
 * Adapts a list of content packs to a RecyclerView of AddOnsListElement views that share one click
 * listener. A full bind hands each element its pack. A partial bind whose first payload is a Pair
 * passes the pair's second value as download progress and leaves the rest of the view as it is.
 * findPosition maps a pack id to its row, so callers can target such a payload.
 */
package com.ixlevia.photostudio.visual.templates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.View;

import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.PackActionListener;

import java.util.List;

/**
 * The grid of recommended packs. A (pack id, progress) payload updates only the progress.
 */
public class AddOnsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<ContentPack> packs;
    private final View.OnClickListener clickListener;
    private PackActionListener listener;

    /**
     * The list is kept by reference, not copied, so any change to it must be followed by the
     * matching notify call.
     */
    public AddOnsAdapter(Context context, List packs, View.OnClickListener clickListener, boolean unused) {
        this.context = context;
        this.packs = packs;
        this.clickListener = clickListener;
    }

    public void setListener(PackActionListener listener) {
        this.listener = listener;
    }

    /** The position of the pack, -1 when it is not in the list. */
    public int findPosition(int packId) {
        // This is a linear scan; with duplicate ids, the first match wins.
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getId() == packId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so one holder kind serves all positions.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddOnsListElement element = new AddOnsListElement(context);
        element.setOnClickListener(clickListener);
        // An anonymous holder is enough because the element view itself carries all the per-row
        // state.
        return new RecyclerView.ViewHolder(element) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AddOnsListElement) holder.itemView).setPack(packs.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is inspected, and its second value must be an Integer or the cast
        // throws. For example, Pair(packId, 40) calls setDownloadProgress(40). An empty payload
        // list, or any other payload type, falls back to a full bind.
        if (!payloads.isEmpty() && payloads.get(0) instanceof Pair) {
            ((AddOnsListElement) holder.itemView).setDownloadProgress((Integer) ((Pair) payloads.get(0)).second);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }
}
