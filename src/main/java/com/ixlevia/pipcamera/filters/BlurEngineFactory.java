/*
 * Builds a RenderScriptBlur over the given bitmap and context and returns the new engine to the
 * caller.
 */
package com.ixlevia.pipcamera.filters;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurEngineFactory {
    public static RenderScriptBlur createEngine(int initialWidth, int[] imageData, Bitmap imageBitmap, Context context) {
        return new RenderScriptBlur(context, imageBitmap);
    }
}
