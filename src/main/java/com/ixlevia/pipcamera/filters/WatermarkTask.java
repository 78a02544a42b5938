/*
 * Stamps a watermark onto the task's pixel buffer. The pixels are wrapped in a bitmap and passed
 * to WatermarkDrawer, then read back into the same array with the original width and height before
 * the callback receives them.
 */
package com.ixlevia.pipcamera.filters;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.pipcamera.helpers.WatermarkDrawer;

public class WatermarkTask extends ImageTask {
    public WatermarkTask(int[] pixels, ImageCallback imageCallback, int w, int h) {
        super(pixels, imageCallback, w, h);
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
            bitmap = WatermarkDrawer.applyWatermark(bitmap, 0);
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            if (callback != null) {
                callback.onComplete(pixels, width, height);
            }
        } catch (Throwable th) {
            // Failures are logged and handed to onError instead of thrown; finally recycles
            // whichever bitmap the variable holds.
            Log.e("WATERMARK", null, th);
            if (callback != null) {
                callback.onError(th);
            }
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
