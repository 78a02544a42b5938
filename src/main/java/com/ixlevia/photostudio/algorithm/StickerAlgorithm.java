/*
 * Draws stickers by wrapping the pixel buffer in a mutable ARGB bitmap, painting each sticker onto
 * a Canvas in list order and copying the result back into the same array. Stickers later in the
 * list cover earlier ones. The size never changes, and any throwable is passed to onError.
 */
package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.overlay.SvgDrawer;

import java.util.List;

/**
 * Draws stickers onto the pixels in place: bitmap stickers, svg resources and svg files, each
 * placed by its cookies.
 */
public class StickerAlgorithm extends ImageTask {
    private final List<SvgCookies> stickers;

    public StickerAlgorithm(int[] pixels, ImageCallback callback, int width, int height, List<SvgCookies> stickers) {
        super(pixels, callback, width, height);
        this.stickers = stickers;
    }

    @Override
    public void run() {
        ImageCallback cb = callback;
        try {
            Context context = AppContext.getContext();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap holds a copy, so a throw while drawing leaves the pixel array as it was.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            Canvas canvas = new Canvas(bitmap);
            for (SvgCookies sticker : stickers) {
                // The isPng flag is checked first; otherwise a positive resource id wins over the
                // file path.
                if (sticker.isPng) {
                    SvgDrawer.drawSvg(context, canvas, sticker);
                } else if (sticker.getResId() > 0) {
                    SvgDrawer.drawSvgResource(context, canvas, sticker.getResId(), sticker);
                } else {
                    SvgDrawer.drawSvgFile(context, canvas, sticker.getFilePath(), sticker);
                }
            }
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled right after the copy-back to free its native memory.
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
