/*
 * Assigns the fragment's RecyclerView field from the inflated view by its id and checks its type.
 * unbind nulls the field, and a second call throws IllegalStateException because the target has
 * already been cleared.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class BackgroundsFragment_ViewBinding implements Unbinder {
  private BackgroundsFragment target;

  public BackgroundsFragment_ViewBinding(BackgroundsFragment target, View source) {
    this.target = target;

    target.uiRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'uiRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BackgroundsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uiRecycler = null;
  }
}
