/*
 * Static helpers that recycle a bitmap and copy all of a bitmap's pixels to or from an int array.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

/**
 * Small bitmap helpers.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static void recycle(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped, so repeated calls are harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * All ARGB pixels of the bitmap, row by row.
     */
    public static int[] getPixels(Bitmap bitmap) {
        // The stride equals the width, so rows are packed: a 4x3 bitmap gives 12 ints, with pixel
        // (x, y) at y * 4 + x.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public static void setPixels(int[] pixels, Bitmap bitmap) {
        // The array must hold at least width * height ints in the same row order that getPixels
        // produces.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
