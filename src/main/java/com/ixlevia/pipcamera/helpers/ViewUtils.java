/*
 * Static helpers that give one click listener to many views at once, skipping null entries;
 * setClickListener simply forwards to setOnClickListener.
 */
package com.ixlevia.pipcamera.helpers;

import android.view.View;

/**
 * View helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void setClickListener(View.OnClickListener listener, View... views) {
        setOnClickListener(listener, views);
    }
}
