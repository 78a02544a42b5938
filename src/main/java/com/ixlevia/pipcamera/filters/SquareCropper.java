/*
 * Centre-crops a bitmap to a square of its shorter side, drawn with anti-aliasing and bitmap
 * filtering. When a new bitmap is made the source is recycled, so callers must use only the
 * returned one; a square input comes back as the same object.
 */
package com.ixlevia.pipcamera.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class SquareCropper {
    private Paint paint;

    public SquareCropper () {
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public Bitmap cropToSquare(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        if (sourceWidth == sourceHeight)
            return source;

        int x = 0;
        int y = 0;

        if (sourceWidth > sourceHeight) {
            // For 1920×1080, x is 840>>1=420, so drawing at -420 keeps columns 420 to 1499 in a
            // 1080 square.
            x = (sourceWidth - sourceHeight) >> 1;
        } else if (sourceWidth < sourceHeight) {
            y = (sourceHeight - sourceWidth) >> 1;
        } else
            return source;

        int squareSize = Math.min(sourceWidth, sourceHeight);

        Bitmap squareBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        new Canvas(squareBitmap).drawBitmap(source, -x, -y, paint);
        // The source is recycled only on this path.
        source.recycle();

        return squareBitmap;
    }
}
