/*
 * Stretches a bitmap over the canvas area after scaling that area about the canvas centre and
 * shifting it by the transform's offsets. A normalized transform is first converted to pixels
 * using the canvas's shorter side.
 */
package com.ixlevia.pipcamera.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixlevia.pipcamera.data.ImageTransform;

public class OverlayDrawer {
    public static void drawOverlay(Bitmap layer, Canvas canvas, ImageTransform transform) {
        if (transform.isNormalized()) {
            transform = transform.denormalize(Math.min(canvas.getHeight(), canvas.getWidth()));
        }
        float scale  = transform.getScale();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        final RectF targetRect = new RectF();

        targetRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

        Matrix m = new Matrix();
        // setTranslate replaces the scale, so the rect is scaled and then shifted: on an 800x600
        // canvas with scale 2 and offset (10,20) it becomes (-390,-280,1210,920).
        m.setScale(scale, scale, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
        m.mapRect(targetRect);
        m.setTranslate(transform.getTranslateX(), transform.getTranslateY());
        m.mapRect(targetRect);
        canvas.drawBitmap(layer, null, targetRect, paint);
    }
}
