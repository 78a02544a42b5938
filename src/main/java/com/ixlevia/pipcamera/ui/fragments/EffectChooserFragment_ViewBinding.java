/*
 * Looks up the fragment's two RecyclerViews and its ArrowView by id in the inflated view, checks
 * each type and stores them in the fragment's fields. The fragment keeps the Unbinder and calls
 * unbind from onDestroyView. unbind nulls those fields once, and a second call throws
 * IllegalStateException because the target has already been cleared.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera.ui.components.ArrowView;
import com.ixlevia.pipcamera_ce.R;

public class EffectChooserFragment_ViewBinding implements Unbinder {
  private EffectChooserFragment target;

  public EffectChooserFragment_ViewBinding(EffectChooserFragment target, View source) {
    this.target = target;

    target.effectList = Utils.findRequiredViewAsType(source, R.id.effects_list, "field 'effectList'", RecyclerView.class);
    target.packagesList = Utils.findRequiredViewAsType(source, R.id.packages_list, "field 'packagesList'", RecyclerView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.arrow_view, "field 'arrowView'", ArrowView.class);
  }

  @Override
  public void unbind() {
    EffectChooserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.effectList = null;
    target.packagesList = null;
    target.arrowView = null;
  }
}
