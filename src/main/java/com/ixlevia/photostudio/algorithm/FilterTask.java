package com.ixlevia.photostudio.algorithm;

/**
 * An in-place filter on the pixel buffer, chosen by id: 27 is a Gaussian blur of radius
 * params[0], -800 maps each channel through the lookup table (768 entries: red, green, blue).
 * Other ids leave the pixels as they are.
 */
public class FilterTask extends ImageTask {
    private final int filterId;
    private final float[] params;
    private int[] lookupTable;

    public FilterTask(int[] pixels, ImageCallback callback, int width, int height, int filterId, float[] params) {
        this(pixels, callback, width, height, filterId, params, false);
    }

    /**
     * The flag is false at every call site and its meaning is not known; it is not used.
     */
    public FilterTask(int[] pixels, ImageCallback callback, int width, int height, int filterId, float[] params,
                      boolean flag) {
        super(pixels, callback, width, height);
        this.filterId = filterId;
        this.params = params;
    }

    public void setLookupTable(int[] lookupTable) {
        this.lookupTable = lookupTable;
    }

    @Override
    public void run() {
        // Radius zero or negative returns at once and leaves the pixels unchanged.
        if (filterId == 27) {
            gaussianBlur(pixels, width, height, params[0]);
        } else if (filterId == -800) {
            // Needs setLookupTable first, with at least 768 entries. Alpha is kept, and table
            // values outside 0..255 are clamped.
            for (int i = 0; i < width * height; i++) {
                int c = pixels[i];
                // Example: a red of 10 reads entry 10, a green of 10 entry 266, a blue of 10 entry
                // 522.
                pixels[i] = (c & 0xff000000) | (clamp(lookupTable[(c >> 16) & 0xff]) << 16)
                        | (clamp(lookupTable[256 + ((c >> 8) & 0xff)]) << 8) | clamp(lookupTable[512 + (c & 0xff)]);
            }
        }
        // The callback gets the same array that was filtered in place, and is skipped once
        // cancel() has been called.
        if (callback != null && !cancelled) {
            callback.onComplete(pixels, width, height);
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Separable Gaussian (sigma = radius / 2, taps out to the radius), edges clamped.
     */
    private static void gaussianBlur(int[] pixels, int w, int h, float radius) {
        if (radius <= 0) {
            return;
        }
        // Radius 2.5 gives r = 3, a 7-tap kernel and sigma 1.25.
        int r = (int) Math.ceil(radius);
        float[] kernel = new float[2 * r + 1];
        float sigma = radius / 2f;
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        // Normalising makes the taps sum to 1, so a flat area keeps its value.
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] temp = new int[w * h];
        // A horizontal pass into temp, then a vertical pass back into pixels, so the result lands
        // in the caller's array.
        blurPass(pixels, temp, w, h, kernel, r, 1, w);
        blurPass(temp, pixels, h, w, kernel, r, w, 1);
    }

    /**
     * Blurs along lines of n pixels spaced step apart; lines lie lineStep apart.
     */
    private static void blurPass(int[] src, int[] dst, int n, int lines, float[] kernel, int r, int step,
                                 int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    // Clamping the index repeats the edge pixel rather than reading into the
                    // neighbouring line.
                    int j = Math.min(n - 1, Math.max(0, i + k));
                    int c = src[base + j * step];
                    float f = kernel[k + r];
                    // Unsigned shift, so an alpha of 255 stays positive.
                    a += f * (c >>> 24);
                    red += f * ((c >> 16) & 0xff);
                    g += f * ((c >> 8) & 0xff);
                    b += f * (c & 0xff);
                }
                // The weights sum to 1, so each rounded channel stays within 0..255 and needs no
                // mask.
                dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8)
                        | Math.round(b);
            }
        }
    }
}
