package com.ixlevia.cameraplus.utils;

/**
 * Curve presets for CurveTask. The presets were native code that is not in the project, so every
 * mode gives the identity curves.
 */
public class NDKBridge {
    /**
     * Each array needs at least 256 entries. Entry i becomes i whatever the mode, and p1 to p6 are
     * not read.
     */
    public void a(int[] reds, int[] greens, int[] blues, int mode, int p1, int p2, int p3, int p4, int p5, int p6) {
        for (int i = 0; i < 256; i++) {
            reds[i] = i;
            greens[i] = i;
            blues[i] = i;
        }
    }
}
