/*
 * Connects SettingsActivity's eleven view fields to views found by id in a given layout, and
 * clears them in unbind. The constructor assigns every field from source with a typed lookup,
 * except uiSavePath, which is declared as a plain View and needs no cast. unbind nulls the same
 * eleven fields.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera.ui.components.share.SocialView;
import com.ixlevia.pipcamera_ce.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * Set from construction until unbind; null afterwards marks the binding as cleared.
     */
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        // The quoted field name is only the description used in the error message of a failed
        // lookup.
        target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
        // Uses the untyped lookup because the field is declared as View.
        target.uiSavePath = Utils.findRequiredView(source, R.id.save_path, "field 'uiSavePath'");
        target.uiSocialView = Utils.findRequiredViewAsType(source, R.id.social, "field 'uiSocialView'", SocialView.class);
        target.uiDrawWatermark = Utils.findRequiredViewAsType(source, R.id.drawwatermark, "field 'uiDrawWatermark'", CompoundButton.class);
        target.uiDrawGrid = Utils.findRequiredViewAsType(source, R.id.drawgrid, "field 'uiDrawGrid'", CompoundButton.class);
        target.uiAutosave = Utils.findRequiredViewAsType(source, R.id.autosave, "field 'uiAutosave'", CompoundButton.class);
        target.uiSilentMode = Utils.findRequiredViewAsType(source, R.id.silent_mode, "field 'uiSilentMode'", CompoundButton.class);
        target.uiGeotag = Utils.findRequiredViewAsType(source, R.id.geotag, "field 'uiGeotag'", CompoundButton.class);
        target.uiSupport = Utils.findRequiredViewAsType(source, R.id.support, "field 'uiSupport'", TextView.class);
        target.uiSite = Utils.findRequiredViewAsType(source, R.id.site, "field 'uiSite'", TextView.class);
        target.uiSaveFilePath = Utils.findRequiredViewAsType(source, R.id.text_view_file_path, "field 'uiSaveFilePath'", TextView.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // A second unbind call throws here because the first one already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the activity's references to these views once unbinding is
        // done.
        target.uiToolbar = null;
        target.uiSavePath = null;
        target.uiSocialView = null;
        target.uiDrawWatermark = null;
        target.uiDrawGrid = null;
        target.uiAutosave = null;
        target.uiSilentMode = null;
        target.uiGeotag = null;
        target.uiSupport = null;
        target.uiSite = null;
        target.uiSaveFilePath = null;

    }
}
