package com.ixlevia.pipcamera.helpers;

import android.graphics.PointF;

/**
 * A point (or vector) with its length.
 */
public class GeometryUtils extends PointF {
    public GeometryUtils(float x, float y) {
        super(x, y);
    }

    /**
     * Length of the vector (dx, dy).
     */
    public static double distance(float dx, float dy) {
        // hypot avoids the overflow and underflow that computing dx*dx + dy*dy directly can hit.
        return Math.hypot(dx, dy);
    }
}
