/*
 * Blurs an ARGB pixel array in place, then reports it through the callback. run shrinks the image
 * so the blur radius fits within 25 and the shorter side within 480. On KitKat and later it blurs
 * the small bitmap with the RenderScript intrinsic; otherwise, or if RenderScript throws, it uses
 * a FilterTask. It then scales the result back to full size and copies it into pixels. The pixels,
 * width, height and callback inherited from FilterTask are shared by every step.
 */
package com.ixlevia.pipcamera.filters;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.Type;

import com.ixlevia.photostudio.algorithm.FilterTask;
import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.BitmapLoader;

public class BlurTask extends FilterTask {
    /**
     * Blur radius in full-size pixel units; it may exceed 25, because run rescales the image to
     * compensate.
     */
    private float radius;

    public BlurTask(int[] pixels, ImageCallback callback, int width, int height, float radius) {
        super(pixels, callback, width, height, -1, null, false);
        this.radius = radius;
    }

    private static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * The pixel array is placed so its centre lands on the new bitmap's centre, and the matrix
     * scales around that point. For w=1000 and newW=500 the left edge starts at 250-500=-250 and
     * maps to 250+(-250-250)*0.5=0, so the image exactly fills the new bounds.
     */
    private static Bitmap drawScaled(int[] pixels, int w, int h, int newW, int newH) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
        float scalex = (float) newW / w;
        float scaley = (float) newH / h;
        float imgCenterX = newW / 2.0f;
        float imgCenterY = newH / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scalex, scaley, imgCenterX, imgCenterY);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(pixels, 0, w, imgCenterX - w / 2.0f, imgCenterY - h / 2.0f, w, h, false, paint);

        return scaledBitmap;
    }

    private static void recycleBitmap(Bitmap value) {
        if (value != null && !value.isRecycled()) {
            value.recycle();
        }
    }

    /**
     * Runs a FilterTask over a copy of the bitmap's pixels synchronously. It writes the result
     * back into the bitmap before the task is released.
     */
    private static void blurSoftware(Bitmap bitmap, float radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = BitmapLoader.getBitmapPixels(bitmap);

        FilterTask gaussianTask = new FilterTask(pixels, null, w, h, 27, new float[]{radius}, false);
        gaussianTask.run();
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        gaussianTask.release();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void blurRenderScript(Bitmap bitmap, float radius) {
        // A fresh RenderScript context is created on each call, and the finally block destroys it.
        RenderScript renderScript = RenderScript.create(App.getInstance().getApplicationContext());

        Type.Builder typeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        typeBuilder.setX(bitmap.getWidth());
        typeBuilder.setY(bitmap.getHeight());
        typeBuilder.setMipmaps(false);
        typeBuilder.setFaces(false);

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? Allocation.USAGE_SHARED | Allocation.USAGE_SCRIPT : Allocation.USAGE_SCRIPT;

        Type inType = typeBuilder.create();
        Type outType = typeBuilder.create();

        Allocation inAllocation = null;
        Allocation outAllocation = null;
        ScriptIntrinsicBlur blurScript = null;

        // The input and output allocations share one size, taken from the bitmap, so copyFrom and
        // copyTo move the whole image.
        try {
            inAllocation = Allocation.createTyped(renderScript, inType, Allocation.MipmapControl.MIPMAP_NONE, flag);
            outAllocation = Allocation.createTyped(renderScript, outType, Allocation.MipmapControl.MIPMAP_NONE, flag);
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blurScript.setRadius(radius);

            inAllocation.copyFrom(bitmap);
            blurScript.setInput(inAllocation);
            blurScript.forEach(outAllocation);
            outAllocation.copyTo(bitmap);
        } finally {
            // The types, allocations, script and context are released whether or not the blur
            // succeeded; the null checks cover creation steps that threw before assignment.
            inType.destroy();
            outType.destroy();

            if (inAllocation != null)
                inAllocation.destroy();

            if (outAllocation != null)
                outAllocation.destroy();

            if (blurScript != null)
                blurScript.destroy();

            renderScript.destroy();
        }
    }

    @Override
    public void run() {
        // Only a radius exactly equal to 1e-10 skips blurring; the pixels then reach onComplete
        // unchanged.
        if (Float.compare(radius, 1e-10F) != 0) {
            float bitmapScale = 1.f;
            float radius = this.radius;
            // The blur intrinsic is driven with at most 25, so larger radii shrink the image
            // instead. For radius 50 on 1000×800, the scale is 2, giving 500×400 with a blur
            // radius of 25.
            if (radius > 25.0F) {
                bitmapScale = radius / 25.0F;
            }

            int scaledWidth = (int) (width / bitmapScale);
            int scaledHeight = (int) (height / bitmapScale);

            // limiting size
            if (Math.min(scaledHeight, scaledWidth) > 480) {
                float sizeScale = Math.min(scaledHeight, scaledWidth) / 480.0f;
                scaledWidth = (int) (scaledWidth / sizeScale);
                scaledHeight = (int) (scaledHeight / sizeScale);
                bitmapScale *= sizeScale;
            }

            // Dividing by the total scale keeps the blur's visible extent the same once the image
            // is enlarged back.
            float blurRadius = radius / bitmapScale;
            Bitmap destination = drawScaled(pixels, width, height, scaledWidth, scaledHeight);

            try {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        blurRenderScript(destination, blurRadius);
                    } else {
                        blurSoftware(destination, blurRadius);
                    }
                } catch (Throwable e) {
                    try {
                        blurSoftware(destination, blurRadius);
                    } catch (Throwable ce) {
                        if (callback != null)
                            callback.onError(ce);
                        else
                            throw ce;
                        // On a double failure onError is reported, or with no callback the error
                        // is thrown; the finally block still copies the bitmap back into pixels,
                        // and onComplete is not called.
                        return;
                    }
                }
            } finally {
                // When no scaling happened, target and destination are the same bitmap;
                // recycleBitmap skips an already recycled bitmap, so the second call is harmless.
                Bitmap target = (bitmapScale != 1.0) ? scaleBitmap(destination, width, height) : destination;
                target.getPixels(pixels, 0, width, 0, 0, width, height);
                recycleBitmap(destination);
                recycleBitmap(target);
            }
        }

        // Also reached when the blur is skipped, so a callback always hears about a successful or
        // skipped run.
        if (callback != null)
            callback.onComplete(pixels, width, height);
    }
}
