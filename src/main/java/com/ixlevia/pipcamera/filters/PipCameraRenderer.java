/*
 * Composes a framed image. The background is the source, or the template's photo when it has one,
 * blurred and drawn under the frame. Copies of the source are then drawn clipped to the template's
 * stroke paths, and the template's layer images are drawn over them. renderMasked does the
 * composing and consumes the bitmap it is given. run adapts it to the ImageTask pixel-array
 * contract and writes the result back into the task's array. Stroke placement depends on the
 * fitted rect of the last layer, which renderMasked computes before calling drawStrokes and
 * drawPhotos.
 */
package com.ixlevia.pipcamera.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Pair;

import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.helpers.BitmapLoader;

public class PipCameraRenderer extends ImageTask {
    private PipEffect template;
    private ImageTransform transform;
    /**
     * Receives the result's width and height in run, before the image callback is told of
     * completion.
     */
    private DimensionsCallback sizeCallback;

    public PipCameraRenderer() {
        super(null);
    }

    /**
     * pixels hold a w by h ARGB image; run replaces this array when the result's pixel count
     * differs.
     */
    public PipCameraRenderer(int[] pixels, DimensionsCallback sizeCallback, ImageCallback imageCallback, int w, int h,
                             PipEffect template, ImageTransform transform) {
        super(pixels, imageCallback, w, h);
        this.sizeCallback = sizeCallback;
        this.template = template;
        this.transform = transform;
    }

    /**
     * For each stroke, draws the whole bitmap scaled by the stroke's radius and offset by its
     * width and height times s, the shorter output side. The drawing is clipped to the stroke
     * path, which matrix maps into output pixels. clipPath uses the current canvas matrix, so the
     * template position, scale and flips move the clip together with the bitmap. layerMatrix is
     * scratch space, and dst receives the mask bounds.
     */
    private void drawStrokes(Canvas canvas, Bitmap bitmap, Matrix matrix,
                                   Matrix layerMatrix, final RectF dst, Paint layerPaint,
                                   PipEffect template, int w, int h) {
        int s = Math.min(w, h);
        int hs = (template.isFlipX()) ? -1 : 1;
        int vs = (template.isFlipY()) ? -1 : 1;
        // strokes to add
        for (PipEffect.PipStroke stroke : template.getPaths()) {
            float tx = s * template.getPosX();
            float ty = s * template.getPosY();
            float oScale = template.getScale();

            // Copying keeps the template's own path untransformed, so every render starts from the
            // same path coordinates.
            Path mask = new Path(stroke.path);
            mask.transform(matrix);
            mask.computeBounds(dst, true);

            final RectF targetRect = new RectF();

            targetRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

            layerMatrix.reset();
            // As in OverlayDrawer, setTranslate discards the scale. For example, a 400x300 bitmap
            // with radius 0.5 becomes (100,75,300,225); with width 0.1, height 0 and s 1000 it
            // then shifts to (200,75,400,225).
            layerMatrix.setScale(stroke.radius, stroke.radius, targetRect.centerX(), targetRect.centerY());
            layerMatrix.mapRect(targetRect);
            layerMatrix.setTranslate(stroke.width * s, stroke.height * s);
            layerMatrix.mapRect(targetRect);

            canvas.save();
            canvas.translate(tx, ty);
            // The pivot is the bitmap's own centre, not the shifted targetRect's, so a flip also
            // mirrors the rect's offset to the other side of that point.
            canvas.scale(hs * oScale, oScale*vs, bitmap.getWidth() >> 1, bitmap.getHeight() >> 1);
            canvas.clipPath(mask);
            canvas.drawBitmap(bitmap, null, targetRect, layerPaint);
            canvas.restore();
        }
    }

    /**
     * Decodes each layer with s, the shorter output side, as the size argument and fits it centred
     * into the w by h output. Each layer is drawn with its blend mode set on the shared paint, and
     * the caller's matrix and rects are overwritten for each layer. Every decoded bitmap is
     * recycled after drawing.
     */
    private void drawPhotos(Canvas canvas,
                                   Matrix matrix, RectF src, RectF dst, RectF targetRect, Paint photoPaint,
                                   PipEffect template, int w, int h) {
        int s = Math.min(w, h);
        Bitmap temp;
        int hs = (template.isFlipX()) ? -1 : 1;
        int vs = (template.isFlipY()) ? -1 : 1;

        float oScale = template.getScale();
        float tx = s * template.getPosX();
        float ty = s * template.getPosY();
        // photos to add
        for (int i = 0; i < template.getLayerCount(); i++) {
            temp = null;
            PhotoPath path = (template.getLayerPath(i) == null) ? null : PhotoPath.create(template.getLayerPath(i), null);
            try {
                temp = BitmapLoader.decodeScaled(path, template.getLayerResId(i), s, null);
                if (temp == null) {
                    // continue still runs the finally block, which sees temp as null and recycles
                    // nothing.
                    continue;
                }
                src.set(0, 0, temp.getWidth(), temp.getHeight());
                dst.set(0, 0, w, h);
                targetRect.set(0, 0, temp.getWidth(), temp.getHeight());

                matrix.reset();
                // CENTER keeps the aspect ratio: a 500x1000 layer fitted into a 1000x1000 output
                // becomes (250,0,750,1000).
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(targetRect);
                // blend mode for image
                int blendMode = template.getLayerBlendMode(i);
                // A non-negative value indexes PorterDuff.Mode.values(); the last mode set stays
                // on the caller's paint after the loop.
                if (blendMode > -1) {
                    photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.values()[blendMode]));
                } else {
                    photoPaint.setXfermode(null);
                }

                // A selected template ignores position, scale and flips and centres the layer
                // unscaled; with a 1000 wide output and a 600 wide layer, x is 200.
                if (template.isSelected()) {
                    canvas.drawBitmap(temp, (w - temp.getWidth()) >> 1, (h - temp.getHeight()) >> 1, photoPaint);
                } else {
                    canvas.save();
                    canvas.translate(tx, ty);
                    canvas.scale(hs * oScale, oScale*vs, targetRect.centerX(), targetRect.centerY());
                    canvas.drawBitmap(temp, null, targetRect, photoPaint);
                    canvas.restore();
                }
            } finally {
                if (temp != null) {
                    temp.recycle();
                }
            }
        }
    }


    /**
     * Passes no pixel array, so without a template photo the source's own pixels become the
     * blurred background; source is recycled.
     */
    public Bitmap render(Bitmap source, PipEffect effect, ImageTransform transform) {
        return renderMasked(source, null, effect, transform);
    }

    /**
     * Returns a new newWidth by newHeight ARGB_8888 bitmap and recycles source in every case,
     * including on failure, so source is unusable afterwards. origPixels stand in for the source's
     * pixels only when the template has no photo, and must then be source-sized.
     */
    public Bitmap renderMasked(Bitmap source, int[] origPixels, PipEffect template, ImageTransform transform) {
        int w0 = source.getWidth();
        int h0 = source.getHeight();
        int w = w0;
        int h = h0;
        // size of the resulting bitmap
        int newWidth = w0;
        int newHeight = h0;
        int[] tempPixels = null;
        Bitmap adjusted = null;
        Bitmap result = null;
        try {
            PhotoPath path = template.getPhotoPath();
            if (path != null) {
                // The photo is decoded with the source's longer side as the size hint and turned
                // to its EXIF orientation; its size becomes the background's w by h.
                adjusted = BitmapLoader.decodeThumbnail(path, Math.max(w0, h0));
                try {
                    adjusted = BitmapLoader.rotateBitmap(adjusted, BitmapLoader.getExifOrientation(path));
                    w = adjusted.getWidth();
                    h = adjusted.getHeight();
                    if (w < w0 || h < h0) {
                        // Fits to the frame width only when the width falls short by a larger part
                        // than the height does; e.g. source 1000x800 and frame 600x700 give a
                        // 600x480 result.
                        if (w < w0 && (float) w / w0 < (float) h / h0) { // fit to the frame width
                            float ratio = (float) w0 / h0;
                            newHeight = (int) (w / ratio);
                            newWidth = w;
                        } else if (h < h0) {
                            float ratio = (float) h0 / w0;
                            newWidth = (int) (h / ratio);
                            newHeight = h;
                        }
                        Bitmap temp = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
                        // createScaledBitmap may hand back the same bitmap when the size is
                        // unchanged, and recycling it then would destroy the bitmap still in use.
                        if (temp != null && temp != source) {
                            source.recycle();
                            source = temp;
                        }
                    }
                    tempPixels = BitmapLoader.getBitmapPixels(adjusted);
                } finally {
                    adjusted.recycle();
                    // Cleared so the outer finally does not recycle it again.
                    adjusted = null;
                }
            } else if (origPixels != null) {
                tempPixels = origPixels;
            } else {
                tempPixels = BitmapLoader.getBitmapPixels(source);
            }

            // The blur works on the w by h background, which can be larger than the newWidth by
            // newHeight result when a photo was decoded.
            ImageTask task = new BlurTask(tempPixels, null, w, h, template.getBlurRadius());
            int[] resultPixels;
            try {
                task.run();
                resultPixels = task.getPixels();
            } finally {
                task.release();
            }

            Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);

            if (transform != null && transform.isTransformed()) {
                Bitmap overlay = Bitmap.createBitmap(resultPixels, w, h, Bitmap.Config.ARGB_8888);
                OverlayDrawer.drawOverlay(overlay, canvas, transform);
                overlay.recycle();
            } else {
                canvas.save();
                // Without a transform the background is centred unscaled. dx and dy are never
                // positive because both branches above keep newWidth and newHeight within w and h.
                // For example, w 1200 and newWidth 1000 give dx -100, cropping 100 pixels on each
                // side.
                float dx = (w > newWidth) ? (newWidth - w) >> 1 : 0;
                float dy = (h > newHeight) ? (newHeight - h) >> 1 : 0;
                canvas.translate(dx, dy);
                canvas.drawBitmap(resultPixels, 0, w, 0, 0, w, h, true, imagePaint);
                canvas.restore();
            }
            // Dropping the reference lets the blurred array be collected before the layers are
            // decoded.
            resultPixels = null;
            Matrix matrix = new Matrix();
            RectF frameDst = new RectF();
            Matrix processMatrix = new Matrix();
            RectF targetRect = new RectF();
            RectF src = new RectF();
            RectF dst = new RectF();
            Pair<Integer, Integer> photoDimensions;
            // Only the last layer's fitted rect survives this loop and frames the stroke paths;
            // with no layers, targetRect stays empty and both stroke scales become zero.
            for (int i = 0; i < template.getLayerCount(); i++) {
                path = template.getLayerPath(i) == null ? null : PhotoPath.create(template.getLayerPath(i), null);
                photoDimensions = BitmapLoader.getImageSize(path, template.getLayerResId(i));
                matrix.reset();
                src.set(0, 0, photoDimensions.first, photoDimensions.second);
                dst.set(0, 0, newWidth, newHeight);
                targetRect.set(0, 0, photoDimensions.first, photoDimensions.second);
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(targetRect);
            }
            // For example, a 1000x750 last layer fitted into 1000x1000 gives (0,125,1000,875), so
            // a 100x100 SVG is scaled 10 by 7.5 and moved 125 pixels down.
            float scaleX = targetRect.width() / template.getSvgWidth();
            float scaleY = targetRect.height() / template.getSvgHeight();
            Matrix strokeMatrix = new Matrix();
            strokeMatrix.reset();
            strokeMatrix.preScale(scaleX, scaleY);
            strokeMatrix.postTranslate(targetRect.left, targetRect.top);
            // Strokes go first so the photos, with their blend modes, are drawn over them.
            drawStrokes(canvas, source, strokeMatrix, processMatrix, frameDst, imagePaint, template, newWidth, newHeight);
            drawPhotos(canvas, matrix, src, dst, targetRect, imagePaint, template, newWidth, newHeight);
            return result;
        } catch (Throwable th) {
            if (result != null) {
                result.recycle();
            }
            throw th;
        } finally {
            source.recycle();
            if (adjusted != null) adjusted.recycle();
        }
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            // Passing the task's own pixels lets renderMasked skip reading them back from the
            // bitmap when the template has no photo.
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
            bitmap = renderMasked(bitmap, pixels, template, transform);

            // Only a changed pixel count brings new dimensions and a fresh array; otherwise the
            // existing array is overwritten in place.
            if (pixels.length != bitmap.getWidth() * bitmap.getHeight()) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                pixels = new int[width * height];
            }

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();

            if (sizeCallback != null) {
                sizeCallback.setWidth(width);
                sizeCallback.setHeight(height);
            }
            if (callback != null) {
                callback.onComplete(pixels, width, height);
            }
        } catch (Throwable th) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (callback != null) {
                callback.onError(th);
            }
        }
    }
}
