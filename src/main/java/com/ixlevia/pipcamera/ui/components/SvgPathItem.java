/*
 * Takes the Path carried by one parsed SVG element and scales it into a frame to form a clip
 * region. It then draws a mask bitmap through that region with its own pan, pinch-zoom and
 * rotation. setBounds derives the smallest scale at which the clip rectangle covers the path
 * bounds and centres the rectangle on them. After every move, clampOffset pulls the scaled,
 * shifted rectangle back over the path bounds. toState exports the path together with its
 * size-relative offsets, scale and rotation.
 */
package com.ixlevia.pipcamera.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.data.TouchPoints;
import com.ixlevia.pipcamera.helpers.GeometryUtils;
import com.larvalabs.svgandroid.a.h;
import com.larvalabs.svgandroid.a.i;

public final class SvgPathItem {

    /**
     * Lower limit for pinch scaling; it stays 1 until fitToBounds replaces it.
     */
    private float minScale;
    private Paint paint;
    private Path path;
    private float rotation;
    private float scale = 1f;
    private TouchPoints touchState;
    /**
     * Set when a finger lifts during a pinch. The next single-finger move then re-anchors at the
     * current point instead of jumping by the distance to the finger that remains.
     */
    private boolean pendingAnchor = false;
    private float svgWidth;
    private float svgHeight;
    private float viewBoxScaleX;
    private float viewBoxScaleY;
    /**
     * Holds the path mapped into frame coordinates; draw clips to it, and transformedBounds holds
     * its bounds.
     */
    private Path clipPath;
    private RectF transformedBounds;
    private RectF tmpRect;
    private Matrix tmpMatrix;
    /**
     * Set only by setBaseMatrix; draw does nothing while it is null.
     */
    private Matrix matrix;
    private boolean multiTouch;
    private float offsetY;
    private float offsetX;
    /**
     * Clip rectangle from setBounds. While it is null, touches are ignored and clamping and
     * centring are skipped.
     */
    private Rect bounds;
    /**
     * Frame centre, used as the pivot for rotation and scale when drawing.
     */
    private float centerX;
    private float centerY;

    SvgPathItem(com.larvalabs.svgandroid.SVG svg, i element, RectF frame) {
        minScale = 1f;
        touchState = new TouchPoints();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);

        RectF pathBounds = new RectF();
        path = ((com.larvalabs.svgandroid.a.e) element.a()).a();
        path.computeBounds(pathBounds, true);

        clipPath = new Path();
        transformedBounds = new RectF();

        tmpRect = new RectF();
        tmpMatrix = new Matrix();

        h root = svg.a();
        svgWidth = root.b();
        svgHeight = root.c();

        viewBoxScaleX = root.b;
        viewBoxScaleY = root.c;

        centerX = frame.centerX();
        centerY = frame.centerY();

        // clipPath and transformedBounds are complete when construction ends, before setBounds
        // needs them.
        updatePath(frame.left, frame.top, frame.width(), frame.height());
    }

    private void updatePath(float offsetX, float offsetY, float frameWidth, float frameHeight) {
        Matrix matrix = new Matrix();

        // The per-axis factor is the frame size over svgWidth or svgHeight; e.g. a frame 200 wide
        // over 100 gives 2, which is then multiplied by viewBoxScaleX. The scale is applied first
        // and the translate after it, so the frame offset itself is not scaled.
        float scaleX = frameWidth / svgWidth;
        float scaleY = frameHeight / svgHeight;

        matrix.preScale(scaleX * viewBoxScaleX, scaleY * viewBoxScaleY);
        matrix.postTranslate(offsetX, offsetY);

        clipPath.reset();
        clipPath.addPath(path, matrix);
        clipPath.computeBounds(transformedBounds, true);
    }

    private void clampOffset() {
        if (bounds == null) {
            return;
        }

        // Measures the scaled rectangle before translation, keeping its edges so a new offset can
        // be solved directly. E.g. width 100 at scale 2 spans -50 to 150; if the shifted left is
        // 20 but the path bounds start at 10, offsetX becomes 10 - (-50) = 60.
        tmpMatrix.reset();
        tmpRect.set(0, 0, bounds.width(), bounds.height());
        tmpMatrix.setScale(scale, scale, tmpRect.centerX(), tmpRect.centerY());
        tmpMatrix.mapRect(tmpRect);

        float left = tmpRect.left;
        float right = tmpRect.right;
        float top = tmpRect.top;
        float bottom = tmpRect.bottom;

        tmpMatrix.setTranslate(offsetX, offsetY);
        tmpMatrix.mapRect(tmpRect);

        if (tmpRect.left > transformedBounds.left) {
            offsetX = transformedBounds.left - left;
        } else if (tmpRect.right < transformedBounds.right) {
            offsetX = transformedBounds.right - right;
        }

        if (tmpRect.top > transformedBounds.top) {
            offsetY = transformedBounds.top - top;
        } else if (tmpRect.bottom < transformedBounds.bottom) {
            offsetY = transformedBounds.bottom - bottom;
        }
    }

    private void centerInBounds() {
        if (bounds == null) {
            return;
        }

        tmpMatrix.reset();
        tmpRect.set(0, 0, bounds.width(), bounds.height());
        // Shifts the offset by the gap between the scaled, shifted rectangle's centre and the path
        // bounds' centre, so the two centres coincide.
        tmpMatrix.postScale(scale, scale, tmpRect.centerX(), tmpRect.centerY());
        tmpMatrix.postTranslate(offsetX, offsetY);

        tmpMatrix.mapRect(tmpRect);

        float centerX = tmpRect.centerX();
        float centerY = tmpRect.centerY();

        float targetCenterX = transformedBounds.centerX();
        float targetCenterY = transformedBounds.centerY();

        offsetX = offsetX + targetCenterX - centerX;
        offsetY = offsetY + targetCenterY - centerY;
    }

    private void fitToBounds() {
        if (bounds == null || transformedBounds == null) {
            return;
        }

        // The larger ratio is used so the scaled rectangle covers the path bounds on both axes.
        // E.g. path bounds of 300x100 and a 100x100 rectangle give ratios 3 and 1, so minScale is
        // 3.
        float scaleX = transformedBounds.width() / bounds.width();
        float scaleY = transformedBounds.height() / bounds.height();

        minScale = Math.max(scaleX, scaleY);
        scale = minScale;

        clampOffset();
    }

    Path getPath() {
        // Returns a copy, so callers cannot alter the path used for clipping.
        return new Path(path);
    }

    public PipEffect.PipStroke toState(float maxSize) {
        // Offsets are divided by maxSize, e.g. offsetX 50 with maxSize 500 is stored as 0.1; scale
        // and rotation are stored unchanged.
        return new PipEffect.PipStroke(getPath(), offsetX / maxSize, offsetY / maxSize, scale, rotation);
    }

    void draw(Canvas canvas, Bitmap maskBitmap) {
        if (matrix != null && maskBitmap != null && !maskBitmap.isRecycled()) {
            // The clip is set before the translate, rotate and scale. The region therefore stays
            // fixed in frame coordinates while only the bitmap moves, turns and zooms inside it.
            canvas.save();
            canvas.clipPath(clipPath);
            canvas.translate(offsetX, offsetY);
            canvas.rotate(rotation, centerX, centerY);
            canvas.scale(scale, scale, centerX, centerY);
            canvas.drawBitmap(maskBitmap, matrix, paint);
            canvas.restore();
        }
    }

    void setBaseMatrix(Matrix baseMatrix) {
        // Copied, so later changes to the caller's matrix do not move this bitmap.
        matrix = new Matrix(baseMatrix);
    }

    public void setBounds(Rect clipRect) {
        // The rectangle is stored by reference. fitToBounds must run before centerInBounds,
        // because centring uses the scale it sets.
        bounds = clipRect;
        fitToBounds();
        centerInBounds();
    }

    void computeRotation(RectF frame, Matrix transformMatrix) {
        // Mapping changes the passed rectangle in place. The angle is atan(-skewX / scaleX) in
        // degrees, rounded to a whole number; e.g. scaleX 0.866 and skewX -0.5 give atan(0.577),
        // which is 30.
        transformMatrix.mapRect(frame);
        float[] matrix = new float[9];
        transformMatrix.getValues(matrix);
        float scaleX = matrix[Matrix.MSCALE_X];
        float skewX = matrix[Matrix.MSKEW_X];
        rotation = Math.round(Math.atan(-1 * skewX / scaleX) * (180 / Math.PI));
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (bounds == null) {
            return false;
        }

        // Once bounds is set, every action returns true, so callers treat even a plain tap as
        // consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchState.startX = event.getX(0);
                touchState.startY = event.getY(0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger is stored as the end point. With the start point, it feeds
                // touchState.getDistance in the next ACTION_MOVE.
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    touchState.endX = event.getX(1);
                    touchState.endY = event.getY(1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch && event.getPointerCount() == 2) {
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);

                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    double dist = GeometryUtils.distance(x1 - x2, y1 - y2);
                    // Takes the ratio of the new spacing to touchState.getDistance, minus one,
                    // damped by a quarter. E.g. 120 against 100 adds 0.2 * 0.25 = 0.05 to scale
                    // before it is clamped between minScale and 3.
                    float scaleFactor = (float) (dist / touchState.getDistance()) - 1;

                    scaleFactor *= 0.25f;
                    float scaleCandidate = scale + scaleFactor;

                    if (scaleCandidate < minScale) {
                        scale = minScale;
                    } else if (scaleCandidate > 3) {
                        scale = 3;
                    } else {
                        scale = scaleCandidate;
                    }

                    // Both points are replaced, so the next move measures change from this event
                    // only.
                    touchState.startX = x1;
                    touchState.startY = y1;
                    touchState.endX = x2;
                    touchState.endY = y2;
                } else {
                    float x = event.getX(0);
                    float y = event.getY(0);

                    if (pendingAnchor) {
                        pendingAnchor = false;
                        touchState.startX = x;
                        touchState.startY = y;
                    }

                    // A drag moves the offset by half the finger's travel; e.g. 40 px to the right
                    // adds 20 to offsetX.
                    offsetX += (x - touchState.startX) * 0.5f;
                    offsetY += (y - touchState.startY) * 0.5f;

                    touchState.startX = x;
                    touchState.startY = y;
                }

                // Runs after both pinch and drag, pulling the rectangle back to cover the path
                // bounds.
                clampOffset();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                multiTouch = false;
                pendingAnchor = true;
                break;

            default:
                break;
        }

        return true;
    }

    float getSvgWidth() {
        return svgWidth;
    }

    float getSvgHeight() {
        return svgHeight;
    }
}
