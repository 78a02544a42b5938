/*
 * Applies a list of quarter and half turns to one pixel buffer, each turn working on the result of
 * the one before. Width and height swap after every quarter turn, and the next turn reads the
 * swapped values. run applies all turns, writes the final size to the photo and then reports it;
 * any throwable goes to onError instead.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.data.DimensionsCallback;

import java.util.Vector;

/**
 * Rotates the photo's pixels in place by each code in turn: 1 = 90° clockwise, 0 = 90°
 * counter-clockwise, 10 = 180°. The photo learns the rotated size before the callback fires.
 */
public class RotateAlgorithm extends ImageTask {
    private final DimensionsCallback photo;
    private final Vector<Integer> rotations;

    public RotateAlgorithm(int[] pixels, DimensionsCallback photo, ImageCallback callback, Vector<Integer> rotations) {
        super(pixels, callback, photo.getWidth(), photo.getHeight());
        this.photo = photo;
        this.rotations = rotations;
    }

    @Override
    public void run() {
        // The local copy keeps the callback even if release() clears the field while the task is
        // running.
        ImageCallback cb = callback;
        try {
            for (int code : rotations) {
                rotate(code);
            }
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

    private void rotate(int code) {
        int w = width;
        int h = height;
        // The copy is needed because writing an output pixel can overwrite a source pixel that is
        // still to be read.
        int[] src = new int[w * h];
        System.arraycopy(pixels, 0, src, 0, w * h);
        boolean quarter = code == 0 || code == 1;
        int newW = quarter ? h : w;
        // Outer loop runs over output rows: after a quarter turn the output has w rows of h
        // pixels.
        for (int y = 0; y < (quarter ? w : h); y++) {
            for (int x = 0; x < newW; x++) {
                int sx, sy;
                // Example, clockwise on w=3, h=2: output (0,0) reads src (0,1), so the bottom-left
                // pixel becomes the top-left one.
                if (code == 1) {
                    sx = y;
                    sy = h - 1 - x;
                } else if (code == 0) {
                    sx = w - 1 - y;
                    sy = x;
                } else {
                    // Any code other than 0 or 1 is treated as a half turn.
                    sx = w - 1 - x;
                    sy = h - 1 - y;
                }
                pixels[y * newW + x] = src[sy * w + sx];
            }
        }
        // The swap must follow the loop, because the loop indexes src with the old width w.
        if (quarter) {
            width = h;
            height = w;
        }
    }
}
