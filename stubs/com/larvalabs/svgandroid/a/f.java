/*
 * Stand-in for com.larvalabs.svgandroid.a.f of the modified svg-android library (see SVGParser):
 * the transform attribute of an element, listed just before the element's paths; the rect is the
 * element's own outline bounds (empty for a group).
 */
package com.larvalabs.svgandroid.a;

import android.graphics.Matrix;
import android.graphics.RectF;

public class f {
    private final Matrix matrix;
    private final RectF rect;

    public f(Matrix matrix, RectF rect) {
        this.matrix = matrix;
        this.rect = rect;
    }

    public Matrix a() {
        return matrix;
    }

    public RectF b() {
        return rect;
    }
}
