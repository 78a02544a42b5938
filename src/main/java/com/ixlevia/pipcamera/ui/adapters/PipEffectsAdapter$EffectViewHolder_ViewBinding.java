/*
 * Connects the four ButterKnife fields of an effect holder to required children of the item view.
 * image_view and lock_view must be ImageViews, while overlay and lock_view_bg may be any View.
 * unbind nulls all four fields.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class PipEffectsAdapter$EffectViewHolder_ViewBinding implements Unbinder {
  private PipEffectsAdapter.EffectViewHolder target;

  public PipEffectsAdapter$EffectViewHolder_ViewBinding(
      PipEffectsAdapter.EffectViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ImageView.class);
    target.uiOverlay = Utils.findRequiredView(source, R.id.overlay, "field 'uiOverlay'");
    target.lockView = Utils.findRequiredViewAsType(source, R.id.lock_view, "field 'lockView'", ImageView.class);
    target.lockViewBg = Utils.findRequiredView(source, R.id.lock_view_bg, "field 'lockViewBg'");
  }

  @Override
  public void unbind() {
    PipEffectsAdapter.EffectViewHolder target = this.target;
    // Calling unbind again throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.uiOverlay = null;
    target.lockView = null;
    target.lockViewBg = null;
  }
}
