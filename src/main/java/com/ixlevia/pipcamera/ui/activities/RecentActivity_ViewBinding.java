/*
 * Connects RecentActivity's toolbar and recycler view fields to views found by id in a given
 * layout, and later clears them; the constructor does the lookups and unbind undoes them once.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixlevia.pipcamera_ce.R;

public class RecentActivity_ViewBinding implements Unbinder {
    private RecentActivity target;

    public RecentActivity_ViewBinding(RecentActivity target, View source) {
        this.target = target;

        target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        RecentActivity target = this.target;
        // The target is nulled before the fields are cleared, so a second unbind call throws
        // instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.uiToolbar = null;
        target.recyclerView = null;
    }
}
