/*
 * Shows effect previews, plus one remove cell after them while showRemoveButton is on. Images come
 * from the PreviewLoader singleton, which is handed onPreviewReady so that a finished preview
 * re-binds its position. The selection is stored as an effect id; setSelectedEffectId maps it to
 * positions with indexOfEffect and sends PAYLOAD_SELECTION updates. bindPayloads handles those by
 * toggling only the overlay instead of reloading the preview. Lock badges follow the pack
 * registry.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.pipcamera.data.EffectCache;
import com.ixlevia.pipcamera.callbacks.OnItemClickListener;
import com.ixlevia.pipcamera.helpers.PreviewLoader;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

/**
 * Adapter for effect previews. When showRemoveButton is set, one more cell follows the effects;
 * that cell uses R.id.delete.
 */
public class PipEffectsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * -1 means no selection.
     */
    private int selectedEffectId = -1;
    private Context context;
    /**
     * Starts as the context when it implements OnItemClickListener; setListener replaces it.
     */
    private OnItemClickListener listener;

    /**
     * Must be non-null for getItemCount, bindHolder and isRemoveButtonPosition, which do not check
     * it.
     */
    private List<EffectCache> items;
    private boolean showRemoveButton = false;

    public PipEffectsAdapter(Context context, List<EffectCache> items) {
        this.context = context;

        if (context instanceof OnItemClickListener) {
            listener = (OnItemClickListener) context;
        }

        this.items = items;

        PreviewLoader.getInstance().setListener(this::onPreviewReady);
    }

    private void onPreviewReady(int position) {
        notifyItemChanged(position);
    }

    public int getCurrentPackId() {
        // Looks up only the first effect's pack; returns -1 when the list is null or empty.
        if (items != null && !items.isEmpty()) {
            return EffectRegistry.getInstance().findPackId(items.get(0).getEffectId());
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public EffectViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false);
        return new EffectViewHolder(v);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(EffectViewHolder holder, int position) {
        // Lock views are hidden first because holders are recycled, and only locked effects turn
        // them back on.
        holder.lockView.setVisibility(View.GONE);
        holder.lockViewBg.setVisibility(View.GONE);

        holder.imageView.setTag(R.id.position_tag, position);
        // the extra last item is the remove button
        if (showRemoveButton && (position == getItemCount() - 1)) {
            holder.imageView.setId(R.id.delete);
            holder.imageView.setOnClickListener(this);
            holder.imageView.setImageResource(R.drawable.ic_remove);
            holder.uiOverlay.setVisibility(View.GONE);
        } else {
            EffectCache effect = items.get(position);
            int id = effect.getEffectId();
            holder.imageView.setId(id);
            holder.imageView.setOnClickListener(this);
            holder.imageView.setTag(R.id.custom_tag, "TAG_NONE");
            // A transparent drawable clears any image left by the holder's previous item before
            // loadPreview is called.
            holder.imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

            PreviewLoader.getInstance().loadPreview(holder.imageView, position);

            holder.uiOverlay.setVisibility(selectedEffectId == id ? View.VISIBLE : View.GONE);

            if (AppContext.getPackRegistry().isLocked(effect.getPackId())) {
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockViewBg.setVisibility(View.VISIBLE);
            }
        }
    }

    public void bindPayloads(EffectViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full re-bind. Payloads here come only from
        // setSelectedEffectId, which notifies positions found by indexOfEffect, so position is an
        // effect and not the remove cell.
        if (payloads.isEmpty()) {
            bindHolder(holder, position);
        } else {
            int id = items.get(position).getEffectId();
            for (Object payload : payloads) {
                if ("PAYLOAD_SELECTION".equals(payload)) {
                    holder.uiOverlay.setVisibility(selectedEffectId == id ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EffectViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPayloads((EffectViewHolder) holder, position, payloads);
    }

    public void setItems(List<EffectCache> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public void setShowRemoveButton(boolean show) {
        showRemoveButton = show;
        if (show) {
            // Runs after the flag is set, so getItemCount() - 1 is the new cell's index: with 5
            // effects the count becomes 6 and position 5 is inserted.
            notifyItemInserted(getItemCount() - 1);
        } else {
            // After the flag is cleared, getItemCount() is the removed cell's index.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean isRemoveButtonPosition(int pos) {
        // The remove cell's position equals the effect count, which is the last position counted
        // by getItemCount.
        return showRemoveButton && (pos == items.size());
    }

    public int getSelectedEffectId() {
        return selectedEffectId;
    }

    /**
     * Example: with effects 7, 9 and 12 and 9 selected, setSelectedEffectId(12) notifies position
     * 1, stores 12, notifies position 2 and returns 2. An id not in items is still stored, and -1
     * is returned with no new notify.
     */
    public int setSelectedEffectId(int effectId) {
        int prevPos = indexOfEffect(selectedEffectId);
        if (prevPos >= 0) {
            notifyItemChanged(prevPos, "PAYLOAD_SELECTION");
        }

        selectedEffectId = effectId;

        int newPos = indexOfEffect(selectedEffectId);
        if (newPos >= 0) {
            notifyItemChanged(newPos, "PAYLOAD_SELECTION");
        }

        return newPos;
    }

    /**
     * Linear scan returning the first position with that effect id, or -1 for a null or empty list
     * or no match.
     */
    public int indexOfEffect(int effectId) {
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getEffectId() == effectId) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size() + (showRemoveButton ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The Integer cast needs the position tag that bindHolder sets on every image view
            // before attaching this listener.
            listener.onItemClick(this, v, (Integer) v.getTag(R.id.position_tag), v.getId());
        }
    }

    static class EffectViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_view)
        ImageView imageView;

        @BindView(R.id.overlay)
        View uiOverlay;

        @BindView(R.id.lock_view)
        ImageView lockView;

        @BindView(R.id.lock_view_bg)
        View lockViewBg;


        EffectViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
