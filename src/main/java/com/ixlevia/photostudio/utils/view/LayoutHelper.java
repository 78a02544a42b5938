/*
 * Base class of no-op lifecycle hooks for a component tied to an activity, its views and
 * optionally RecyclerView holders. Subclasses override only the hooks they need. A single
 * ResultCallback, stored by setCallback, lets subclasses report data back. It also supplies an
 * overridable feature check and a static screen-size-in-dp helper.
 */
package com.ixlevia.photostudio.utils.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.core.AppContext;

public abstract class LayoutHelper {
    protected ResultCallback callback;

    public interface ResultCallback {
        public void onResult(Object data);
    }

    public void onPrepare() {
    }

    public boolean isFeatureEnabled() {
        // The enabled state is read from the pack registry under a fixed id.
        return AppContext.getPackRegistry().isEnabled(7777);
    }

    public void onAttach(Activity activity) {
    }

    public void onBindView(Activity parent, View target, int index) {
    }

    public void onLayoutReady(Activity parent, View target, int index,
                              ViewGroup.LayoutParams layoutParams, ViewTreeObserver.OnGlobalLayoutListener globalListener) {
    }

    public void onAttachCallback(Activity activity, ResultCallback callback) {
    }

    public void onAttachCallbackAt(Activity activity, ResultCallback callback, int position) {
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void onHolderBound(RecyclerView.ViewHolder holder) {
    }

    public void onHolderRecycled(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder createViewHolder(Context context, int viewType) {
        // By default no holder is created and callers receive null.
        return null;
    }

    public void onHolderDataBound(RecyclerView.ViewHolder holder, Object data) {
    }

    public void onDetachView(Activity activity, View target, int index) {
    }

    public void onPause(Activity activity) {
    }

    public void onDetach(Activity activity) {
    }

    // Screen width in dp, or the height in dp when in landscape.
    public static int getDpSize(Context context) {
        int result = 0;
        // A null context yields 0.
        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float xdpi = displayMetrics.xdpi;
            float width = displayMetrics.widthPixels;
            float height = displayMetrics.heightPixels;

            // The dimension is chosen by the app's orientation flag, not by which of the two is
            // smaller.
            float minSize = !AppContext.isLandscape() ? width : height;
            // This uses the physical xdpi rather than the density bucket. For example, 1080 pixels
            // at an xdpi of 480 gives 1080 / (480 / 160) = 360, and the cast truncates any
            // fraction.
            result = (int) (minSize / (xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }
        return result;
    }
}
