/*
 * Stamps a logo and a fixed label onto photos and previews. addWatermark builds a small stamp
 * bitmap holding the logo and a shadowed label, then draws it onto the photo through a rotation
 * matrix and a per-rotation canvas translation so it lands along an edge of the turned picture.
 * drawWatermark draws the same logo and label straight onto a preview canvas at a spot worked out
 * from the paint's text size and the given margins. applyWatermark only forwards to addWatermark.
 */
package com.ixlevia.pipcamera.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.ixlevia.pipcamera_ce.R;

/**
 * Вспомогательный класс для вывода на экран и наложения на фото водяного знака.
 */

public class WatermarkDrawer {

    /**
     * Long side over short side, so the result is at least 1 for positive sizes; 4000×3000 gives
     * 1.3333334.
     */
    private static float aspectRatio(int width, int height){
        if (width > height) {
            return (float) width / height;
        }
        return (float) height / width;
    }

    public static Bitmap addWatermark(Bitmap bitmap, int rotation) {
        // An immutable bitmap is replaced by a mutable copy, so callers must use the returned
        // bitmap.
        if (!bitmap.isMutable()) {
            bitmap = BitmapLoader.copyBitmapViaTempFile(bitmap, true);
        }

        // for elongated images the font size is based on the average of both sides
        int fontSize;
        // Ratios above 4:3 use the mean of both sides: 1920×1080 gives 1500, then 1500/28 = 53 and
        // unit 2.65. At 4:3 or squarer one side is used by rotation: 4000×3000 at 0 degrees gives
        // 4000/28 = 142, at 90 degrees 3000/28 = 107.
        if (aspectRatio(bitmap.getWidth(), bitmap.getHeight()) > 1.3333334f) {
            fontSize = (bitmap.getWidth() + bitmap.getHeight()) >> 1;
        } else {
            if (rotation == 90 || rotation == 270) {
                fontSize = bitmap.getHeight();
            } else {
                fontSize = bitmap.getWidth();
            }
        }
        fontSize /= 28;
        // One twentieth of the text size; margins and the shadow offset scale with it.
        float unit = fontSize / 20f;

        Rect bounds = new Rect();
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);

        textPaint.setTextSize(fontSize);

        String text = "PIP Christmas Camera";
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap watermarkLogo = null;
        Bitmap stamp = null;
        try {
            // The logo is decoded with a size of the label's height plus four units; the stamp is
            // as tall as the logo and as wide as label width plus fontSize plus logo width plus 8
            // units.
            watermarkLogo = BitmapLoader.decodeScaled(null, R.drawable.watermark_icon, bounds.height() + (int) (4 * unit), null);
            stamp = Bitmap.createBitmap((int)(bounds.width() + fontSize + watermarkLogo.getWidth() + 8f * unit), watermarkLogo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas stampCanvas = new Canvas(stamp);
            stampCanvas.drawBitmap(watermarkLogo, 0, 0, textPaint);

            textPaint.setColor(Color.BLACK);
            // The black copy is offset one unit right and down as a shadow, then the white label
            // is drawn over it 8 units past the logo.
            stampCanvas.drawText(text, 9 * unit + watermarkLogo.getWidth(), (int) (bounds.height() + unit), textPaint);
            textPaint.setColor(Color.WHITE);
            stampCanvas.drawText(text, 8 * unit + watermarkLogo.getWidth(), bounds.height(), textPaint);


            Matrix m = new Matrix();
            // The matrix turns the stamp about its own top-left corner; the translation below
            // moves that corner so the turned stamp lands inside the photo. For 0 the stamp's
            // right edge meets the photo's and its top sits two stamp heights plus 3 units above
            // the bottom; any rotation other than the four listed leaves the canvas untranslated.
            m.postRotate(-rotation);
            switch (rotation) {
                case 0:
                    canvas.translate(bitmap.getWidth() - stamp.getWidth(),
                            bitmap.getHeight() - 2 * stamp.getHeight() - 3 * unit);
                    break;
                case 90:
                    canvas.translate(bitmap.getWidth() - stamp.getWidth() / 2 + 2 * stamp.getHeight() + 3 * unit, stamp.getWidth());
                    break;
                case 180:
                    canvas.translate(stamp.getWidth(), 2 * stamp.getHeight() + 3 * unit);
                    break;
                case 270:
                    canvas.translate(stamp.getWidth() / 2 - 2 * stamp.getHeight() - 3 * unit, bitmap.getHeight() - stamp.getWidth());
                    break;

            }
            canvas.drawBitmap(stamp, m, null);
        } finally {
            // Only the temporary logo and stamp are recycled; the photo is returned.
            if (watermarkLogo != null) {
                watermarkLogo.recycle();
            }
            if (stamp != null) {
                stamp.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Отрисовка водяного знака
     * @param canvas Поле, на котором будет отрисовываться водяной знак
     * @param watermarkLogo Иконка водяного знака
     * @param watermarkText Текст водяного знака
     * @param textPaint Краска для отрисовки текста
     * @param textBounds Границы текста
     * @param canvasWidth Ширина поля (Canvas'а)
     * @param canvasHeight Высота поля (Canvas'а)
     * @param previewMarginRight Горизонтальное смещение водяного знака
     * @param previewMarginBottom Вертикальное смещение водяного знака
     */
    public static void drawWatermark(Canvas canvas, Bitmap watermarkLogo, String watermarkText,
                                     Paint textPaint, Rect textBounds, int canvasWidth, int canvasHeight,
                                     int previewMarginRight, int previewMarginBottom) {

        // The cast drops the fraction of the text size before unit is taken; with size 40, unit is
        // 2 and the bottom padding 3 × 2 = 6.
        final int fontSize = (int) textPaint.getTextSize();
        final float unit = fontSize / 20f;

        final int textPaddingStart = fontSize;
        final int textPaddingEnd = previewMarginRight;
        final int textPaddingTop = previewMarginBottom;
        final int textPaddingBottom = 3 * (int) unit;

        // The label starts its width plus one font size left of the right edge, moved right by
        // previewMarginRight; its baseline sits one logo height above the bottom, moved down by
        // previewMarginBottom.
        int textX = canvasWidth - textBounds.width() - textPaddingStart + textPaddingEnd;
        int textY = canvasHeight - watermarkLogo.getHeight() + textPaddingTop;
        int watermarkLogoY = textY - watermarkLogo.getHeight() + textPaddingBottom;

        // The logo sits 8 units left of the label, its top one logo height above the baseline,
        // lowered by the bottom padding.
        float watermarkLogoX = textX - watermarkLogo.getWidth() - 8f * unit;


        //Рисуем лого
        canvas.drawBitmap(watermarkLogo, watermarkLogoX, watermarkLogoY, textPaint);
        //Рисуем текст
        textPaint.setColor(Color.BLACK);
        // A black copy one unit right and down serves as shadow; the paint is left white after
        // this call.
        canvas.drawText(watermarkText, textX + unit, textY + unit, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(watermarkText, textX, textY, textPaint);
    }

    public static Bitmap applyWatermark(Bitmap bitmap, int orientation) {
        return addWatermark(bitmap, orientation);
    }
}
