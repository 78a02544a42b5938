/*
 * Binds a ButterKnife target holder's imageView and newPackView fields to the required image_view
 * and new_pack_view children of the item view, failing when either is missing or is not an
 * ImageView; unbind nulls both fields.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class PackagesAdapter$PackageViewHolder_ViewBinding implements Unbinder {
  private PackagesAdapter.PackageViewHolder target;

  public PackagesAdapter$PackageViewHolder_ViewBinding(
      PackagesAdapter.PackageViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ImageView.class);
    target.newPackView = Utils.findRequiredViewAsType(source, R.id.new_pack_view, "field 'newPackView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PackagesAdapter.PackageViewHolder target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.newPackView = null;
  }
}
