/*
 * Connects CameraActivity's view fields to views looked up by id inside the given root view, then
 * fills its accent colour and top panel height from that view's resources. unbind later nulls the
 * view fields and drops the activity reference, and this object can be unbound only once.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.ixlevia.pipcamera.ui.components.CameraView;
import com.ixlevia.pipcamera.ui.components.VerticalSeekerBar;
import com.ixlevia.pipcamera_ce.R;

public class CameraActivity_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind, and used by unbind to detect a second call.
   */
  private CameraActivity activity;

  public CameraActivity_ViewBinding(CameraActivity target, View view) {
    this.activity = target;

    // findRequiredViewAsType is used for fields needing a concrete view type, findRequiredView for plain View
    // fields.
    target.cameraView = Utils.findRequiredViewAsType(view, R.id.camera_view, "field 'cameraView'", CameraView.class);
    // With these Utils calls, a missing id makes construction fail, and the quoted field
    // description appears in the error.
    target.bottomComponent = Utils.findRequiredView(view, R.id.bottom_panel, "field 'bottomComponent'");
    target.uiSettingsBar = Utils.findRequiredView(view, R.id.settingsbar, "field 'uiSettingsBar'");
    target.uiSwitchCam = Utils.findRequiredView(view, R.id.switch_cam, "field 'uiSwitchCam'");
    target.uiRatio = Utils.findRequiredViewAsType(view, R.id.ratio, "field 'uiRatio'", ImageView.class);
    target.settingsBtn = Utils.findRequiredView(view, R.id.btn_settings, "field 'settingsBtn'");
    target.takePhotoBtn = Utils.findRequiredViewAsType(view, R.id.btn_take_photo, "field 'takePhotoBtn'", ImageView.class);
    target.pickPictureBtn = Utils.findRequiredView(view, R.id.btn_pick_picture, "field 'pickPictureBtn'");
    target.showEffectsBtn = Utils.findRequiredView(view, R.id.btn_show_effects, "field 'showEffectsBtn'");
    target.uiBlurState = Utils.findRequiredViewAsType(view, R.id.settings_blur, "field 'uiBlurState'", VerticalSeekerBar.class);
    target.uiSettingsContainer = Utils.findRequiredView(view, R.id.settings, "field 'uiSettingsContainer'");
    target.uiSettingsAction = Utils.findRequiredViewAsType(view, R.id.settings_action, "field 'uiSettingsAction'", ImageView.class);
    target.uiSettingsFlow = Utils.findRequiredView(view, R.id.settings_flow, "field 'uiSettingsFlow'");
    target.uiFlipH = Utils.findRequiredViewAsType(view, R.id.flip_horizontal, "field 'uiFlipH'", ImageView.class);
    target.uiFlipV = Utils.findRequiredViewAsType(view, R.id.flip_vertical, "field 'uiFlipV'", ImageView.class);
    target.uiOverlay = Utils.findRequiredView(view, R.id.overlay, "field 'uiOverlay'");
    target.uiAds = Utils.findRequiredViewAsType(view, R.id.ads_banner, "field 'uiAds'", AdView.class);

    // Resources come from the inflated view's context, not the activity passed in, so they follow
    // that view's theme and configuration.
    Context context = view.getContext();
    Resources res = context.getResources();

    target.colorAccent = ContextCompat.getColor(context, R.color.colorAccent_Light);
    // getDimensionPixelSize converts the dimension to a whole pixel count for the current screen
    // density.
    target.topPanelHeight = res.getDimensionPixelSize(R.dimen.main_screen_top_panel_height);
  }

  @Override
  public void unbind() {
    CameraActivity target = this.activity;
    // A second unbind throws here, because the reference was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the once-only check holds even though the target is still used
    // through the local.
    this.activity = null;

    // Only the view fields are reset; colorAccent and topPanelHeight keep the values set in the
    // constructor.
    target.cameraView = null;
    target.bottomComponent = null;
    target.uiSettingsBar = null;
    target.uiSwitchCam = null;
    target.uiRatio = null;
    target.settingsBtn = null;
    target.takePhotoBtn = null;
    target.pickPictureBtn = null;
    target.showEffectsBtn = null;
    target.uiBlurState = null;
    target.uiSettingsContainer = null;
    target.uiSettingsAction = null;
    target.uiSettingsFlow = null;
    target.uiFlipH = null;
    target.uiFlipV = null;
    target.uiOverlay = null;
    target.uiAds = null;
  }
}
