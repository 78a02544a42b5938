package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.data.DimensionsCallback;

/**
 * Resizes the photo to newWidth x newHeight: the task decodes the photo afresh at that size (it
 * is given no pixels); {@link #resize} shrinks a buffer in place.
 */
public class ResizeAlgorithm extends ImageTask {
    private final DimensionsCallback photo;
    private final int newWidth;
    private final int newHeight;

    public ResizeAlgorithm(int[] pixels, DimensionsCallback photo, ImageCallback callback, int width, int height,
                           int newWidth, int newHeight) {
        super(pixels, callback, width, height);
        this.photo = photo;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }

    /**
     * Shrinks the oldW x oldH image in the array into its first newW x newH entries (nearest
     * pixel). Every source index read is at or after the index written, so one array suffices.
     */
    public static void resize(int[] pixels, int oldW, int oldH, int newW, int newH) {
        for (int y = 0; y < newH; y++) {
            // Long arithmetic keeps y * oldH from overflowing int on large images.
            int sy = (int) ((long) y * oldH / newH);
            for (int x = 0; x < newW; x++) {
                // Needs newW <= oldW and newH <= oldH. Example: 4x4 to 2x2 writes indices 0,1,2,3
                // from indices 0,2,8,10.
                pixels[y * newW + x] = pixels[sy * oldW + (int) ((long) x * oldW / newW)];
            }
        }
    }

    @Override
    public void run() {
        // The callback is read once, so a release() during the run does not null it partway
        // through.
        ImageCallback cb = callback;
        try {
            // The given pixels are not read. The result is a new array exactly newWidth x
            // newHeight, and a decode failure goes to onError.
            Bitmap bmp = photo.decodeBitmap(newWidth, newHeight);
            width = bmp.getWidth();
            height = bmp.getHeight();
            pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
            bmp.recycle();
            // The photo records the new full size before the callback fires.
            photo.setWidth(width);
            photo.setHeight(height);
            if (cb != null && !cancelled) {
                cb.onComplete(pixels, width, height);
            }
        } catch (Throwable th) {
            if (cb != null) {
                cb.onError(th);
            }
        }
    }
}
