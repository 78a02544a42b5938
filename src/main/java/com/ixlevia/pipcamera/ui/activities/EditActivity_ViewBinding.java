/*
 * Fills EditActivity's bound fields from its view tree: each view is looked up by id and cast to
 * its field's type, and the accent color is resolved from the view's context. unbind nulls the
 * view fields and the stored target, so a second unbind throws instead of silently doing nothing.
 * The color field is left as it is, since it holds a plain int and no view.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera.ui.components.EditPhotoView;
import com.ixlevia.pipcamera.ui.components.VerticalSeekerBar;
import com.ixlevia.pipcamera_ce.R;

/**
 * Fills the bound fields of EditActivity from its view tree, and clears them again on unbind.
 */
public class EditActivity_ViewBinding implements Unbinder {
    private EditActivity target;

    public EditActivity_ViewBinding(EditActivity target, View source) {
        this.target = target;

        // The description string names the field in the exception ButterKnife throws when the id
        // is missing or the view has another type.
        target.editPhotoView = Utils.findRequiredViewAsType(source, R.id.edit_photo_view, "field 'editPhotoView'", EditPhotoView.class);
        target.uiBlurState = Utils.findRequiredViewAsType(source, R.id.settings_blur, "field 'uiBlurState'", VerticalSeekerBar.class);
        target.uiFlipH = Utils.findRequiredViewAsType(source, R.id.flip_horizontal, "field 'uiFlipH'", TextView.class);
        target.uiFlipV = Utils.findRequiredViewAsType(source, R.id.flip_vertical, "field 'uiFlipV'", TextView.class);
        target.uiMoveInside = Utils.findRequiredViewAsType(source, R.id.move_inside, "field 'uiMoveInside'", TextView.class);
        target.uiBackgrounds = Utils.findRequiredViewAsType(source, R.id.btn_backgrounds, "field 'uiBackgrounds'", TextView.class);

        target.colorAccent = ContextCompat.getColor(source.getContext(), R.color.colorAccent_Light);
    }

    @Override
    public void unbind() {
        EditActivity target = this.target;
        // A second unbind fails here because the first one cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editPhotoView = null;
        target.uiBlurState = null;
        target.uiFlipH = null;
        target.uiFlipV = null;
        target.uiMoveInside = null;
        target.uiBackgrounds = null;
    }
}
