/*
 * Recolours the pixel array in place with three 256-entry channel tables. The tables are filled by
 * the bridge for the chosen mode and packed into one table. A FilterTask then applies it
 * synchronously before onComplete reports the result.
 */
package com.ixlevia.pipcamera.filters;

import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.photostudio.algorithm.FilterTask;
import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;

public class CurveTask extends ImageTask {
    private int mode;

    public CurveTask(int[] dataIn, ImageCallback callback, int width, int height, int mode) {
        super(dataIn, callback, width, height);
        this.mode = mode;
    }

    private static void applyLookup(int[] pixels, int w, int h, int mode) {
        int[] reds = new int[256];
        int[] greens = new int[256];
        int[] blues = new int[256];
        NDKBridge bridge = new NDKBridge();
        bridge.a(reds, greens, blues, mode, 0, 0, 0, 0, 0, 0);

        // Layout: red entries at 0–255, green at 256–511 and blue at 512–767.
        int[] lookup = new int[256 * 3];
        System.arraycopy(reds, 0, lookup, 0, 256);
        System.arraycopy(greens, 0, lookup, 256, 256);
        System.arraycopy(blues, 0, lookup, 256 * 2, 256);

        // The task has no callback, so its only effect is the in-place change to pixels.
        FilterTask task = new FilterTask(pixels, null, w, h, -800, new float[]{0});
        task.setLookupTable(lookup);
        task.run();
    }

    @Override
    public void run() {
        applyLookup(pixels, width, height, mode);

        if (callback != null)
            callback.onComplete(pixels, width, height);
    }
}
