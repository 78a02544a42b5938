/*
 * Holds two touch positions, taking the first pointer as the start and the second pointer as the
 * end. getDistance returns the Euclidean distance between them: (0,0) and (3,4) give 5. No method
 * here sets angle.
 */
package com.ixlevia.pipcamera.data;

import android.view.MotionEvent;

/**
 * Stores coordinates of two touches
 */
public class TouchPoints {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float angle;

    public double getDistance() {
        return Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2));
    }

    public TouchPoints setStartPoint(final float x, final float y) {
        startX = x;
        startY = y;
        return this;
    }

    public TouchPoints setStartPoint(final MotionEvent event) {
        startX = event.getX(0);
        startY = event.getY(0);
        return this;
    }

    public TouchPoints setEndPoint(final MotionEvent event) {
        // With only one pointer down, the end point keeps whatever value it had before.
        if (event.getPointerCount() > 1) {
            endX = event.getX(1);
            endY = event.getY(1);
        }
        return this;
    }
}
