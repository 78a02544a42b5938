/*
 * Receives a list item click with its adapter, view, id and position.
 */
package com.ixlevia.pipcamera.callbacks;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.Adapter adapter, View sender, int id, int position);
}
