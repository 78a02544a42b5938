package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A rect turned by an angle (degrees, clockwise like Canvas.rotate) about a centre.
 */
public class TransformBox {
    private final RectF rect = new RectF();
    private float centerX;
    private float centerY;
    private float angle;

    public void setRect(RectF rect) {
        this.rect.set(rect);
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Returns the turned corners as x,y pairs: top-left, top-right, bottom-right, bottom-left.
     */
    public float[] getPoints() {
        // Corners go clockwise, so consecutive pairs are the box edges.
        float[] points = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        Matrix matrix = new Matrix();
        // setRotate replaces any earlier rotation, and rect is never changed. Example: 90 degrees
        // about (0,0) maps (10,0) to (0,10).
        matrix.setRotate(angle, centerX, centerY);
        matrix.mapPoints(points);
        return points;
    }
}
