/*
 * Renders text cookies through a temporary bitmap and Canvas, then copies the pixels back. The
 * public constructor wraps one cookie in a singleton list; subclasses pass a whole list. Each
 * cookie sets colour, size and typeface on the one shared Paint, so no setting carries over from
 * an earlier cookie. Size is unchanged, and failures go to onError.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.Collections;
import java.util.List;

/**
 * Draws texts onto the pixels in place: each text in its colour, size and typeface, centred on
 * its (cx, cy) and turned by its angle, one line under the other.
 */
public class TextAlgorithm extends ImageTask {
    private final List<TextCookie> texts;

    public TextAlgorithm(int[] pixels, ImageCallback callback, int width, int height, TextCookie cookie) {
        this(pixels, callback, width, height, Collections.singletonList(cookie));
    }

    protected TextAlgorithm(int[] pixels, ImageCallback callback, int width, int height, List<TextCookie> texts) {
        super(pixels, callback, width, height);
        this.texts = texts;
    }

    @Override
    public void run() {
        ImageCallback cb = callback;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Centre alignment makes the x given to drawText the horizontal middle of each line.
            paint.setTextAlign(Paint.Align.CENTER);
            for (TextCookie text : texts) {
                paint.setColor(text.getColor());
                paint.setTextSize(text.getFontSize());
                paint.setTypeface(text.getTypeface());
                // split drops trailing empty strings, so "a\n" draws one line.
                String[] lines = text.getText().split("\n");
                float lineHeight = paint.getFontSpacing();
                // y is a baseline. Example: 3 lines, spacing 40, cy 200 gives baselines at 160,
                // 200 and 240.
                float y = text.getCy() - lineHeight * (lines.length - 1) / 2f;
                // save and restore stop one cookie's rotation from applying to the next.
                canvas.save();
                canvas.rotate(text.getRotateAngle(), text.getCx(), text.getCy());
                for (String line : lines) {
                    canvas.drawText(line, text.getCx(), y, paint);
                    y += lineHeight;
                }
                canvas.restore();
            }
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();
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
