/*
 * Connects SocialView's annotated fields to the views in its inflated layout and clears them again
 * later. The constructor looks up each required id in the source view and assigns the result to
 * the target. unbind nulls the same fields and works only once: a second call throws
 * IllegalStateException because the target reference has already been cleared.
 */
package com.ixlevia.pipcamera.ui.components.share;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class SocialView_ViewBinding implements Unbinder {
  private SocialView target;

  public SocialView_ViewBinding(SocialView target, View source) {
    this.target = target;

    // Each lookup carries the field's description, which is used for reporting when the id cannot
    // be found in the source view.
    target.viewShareLayout = Utils.findRequiredViewAsType(source, R.id.viewShareLayout, "field 'viewShareLayout'", LinearLayout.class);
    target.uiFaceBook = Utils.findRequiredView(source, R.id.facebook, "field 'uiFaceBook'");
    target.uiTwitter = Utils.findRequiredView(source, R.id.twitter, "field 'uiTwitter'");
    target.uiInstagram = Utils.findRequiredView(source, R.id.instagram, "field 'uiInstagram'");
    target.uiWhatsapp = Utils.findRequiredView(source, R.id.whatsapp, "field 'uiWhatsapp'");
    target.uiVK = Utils.findRequiredView(source, R.id.vk, "field 'uiVK'");
    target.uiShare = Utils.findRequiredView(source, R.id.share, "field 'uiShare'");
  }

  @Override
  public void unbind() {
    SocialView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any repeated unbind fail the check above.
    this.target = null;

    target.viewShareLayout = null;
    target.uiFaceBook = null;
    target.uiTwitter = null;
    target.uiInstagram = null;
    target.uiWhatsapp = null;
    target.uiVK = null;
    target.uiShare = null;
  }
}
