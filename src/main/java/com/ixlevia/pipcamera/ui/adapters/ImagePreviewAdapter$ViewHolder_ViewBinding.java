/*
 * Binds a ButterKnife target holder's imageView field to the required image_view child of the item
 * view, failing if that child is missing; unbind nulls the field again.
 */
package com.ixlevia.pipcamera.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class ImagePreviewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ImagePreviewAdapter.ViewHolder target;

  public ImagePreviewAdapter$ViewHolder_ViewBinding(ImagePreviewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ImagePreviewAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
