/*
 * Keeps a RenderScript context with a YUV-to-RGB intrinsic and a blur intrinsic, sized to the
 * bitmap given at construction. The constructor builds an NV21 input allocation and an RGBA output
 * allocation, then an RGBA temp allocation that feeds the blur. blurFromYuv converts camera bytes
 * into temp, copies that frame to the caller's bitmap and writes the blurred frame into the held
 * bitmap. blur reads the held bitmap and writes to the caller's bitmap. After release the context
 * is null, and both blur methods return early.
 */
package com.ixlevia.pipcamera.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;
import android.util.Log;

public class RenderScriptBlur {
    private android.support.v8.renderscript.ScriptIntrinsicYuvToRGB yuvConverter;
    private android.support.v8.renderscript.ScriptIntrinsicBlur blurScript;
    private Bitmap bitmap;
    private float radius;
    private RenderScript renderScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Allocation tempAllocation;

    public RenderScriptBlur(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        // Default radius, within the intrinsic's 25 limit.
        this.radius = 18.75F;
        this.renderScript = RenderScript.create(context);

        // Must run before the converter is created, because setInput needs inputAllocation.
        allocate(true);

        this.yuvConverter = android.support.v8.renderscript.ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8(renderScript));
        this.yuvConverter.setInput(inputAllocation);

        createBlurAllocation();
    }

    private void destroyAllocation(Allocation value) {
        if (value == null)
            return;

        value.destroy();
    }

    /**
     * Returns early when allocations already exist at the bitmap's size. Otherwise it builds a U8
     * input type (NV21 when usingVideo) and an RGBA output type of the bitmap's width and height.
     * The types are destroyed after the allocations are made, even if creation fails.
     */
    private void allocate(boolean usingVideo) {
        if (renderScript == null)
            return;

        // From the constructor both allocations are null, so the first call always allocates.
        if (inputAllocation != null || outputAllocation != null) {
            if (hasMatchingSize())
                return;
        }

        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();

        Type.Builder typeYuv = new Type.Builder(renderScript, Element.U8(renderScript));
        typeYuv.setX(width);
        typeYuv.setY(height);
        typeYuv.setMipmaps(false);
        typeYuv.setFaces(false);

        if (usingVideo) {
            // Applies the NV21 format to the input type so it can take camera frame bytes.
            typeYuv.setYuvFormat(ImageFormat.NV21);
        }

        Type.Builder typeUchar4 = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        typeUchar4.setX(width);
        typeUchar4.setY(height);
        typeUchar4.setMipmaps(false);
        typeUchar4.setFaces(false);

        Type inputType = typeYuv.create();
        Type outputType = typeUchar4.create();

        try {
            inputAllocation = Allocation.createTyped(renderScript, inputType, Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.createTyped(renderScript, outputType, Allocation.USAGE_SCRIPT);
        } finally {
            inputType.destroy();
            outputType.destroy();
        }
    }

    private boolean hasMatchingSize() {
        boolean result = false;

        // The do/while(false) lets each failing check break out with false. The result is true
        // only when the output allocation's X and Y equal the bitmap's width and height.
        do {
            if (bitmap == null || outputAllocation == null)
                break;

            Type type = outputAllocation.getType();

            if (type.getX() != this.bitmap.getWidth() || type.getY() != this.bitmap.getHeight())
                break;

            result = true;
        } while (false);

        return result;
    }

    private void createBlurAllocation() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Type.Builder typeUcharRs = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        typeUcharRs.setX(width);
        typeUcharRs.setY(height);
        typeUcharRs.setMipmaps(false);
        typeUcharRs.setFaces(false);

        Type type = typeUcharRs.create();

        try {
            // The temp allocation is both the converter's target and the blur's input, so it must
            // match the bitmap's size.
            tempAllocation = Allocation.createTyped(
                    renderScript,
                    type,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);

            blurScript = android.support.v8.renderscript.ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blurScript.setInput(tempAllocation);

            try {
                // A rejected radius is only logged, so construction still completes.
                blurScript.setRadius(radius);
            } catch (RSIllegalArgumentException e) {
                Log.e(RenderScriptBlur.class.getSimpleName(), e.getMessage() + "\n" + "Radius = " + radius);
            }
        } finally {
            type.destroy();
        }
    }

    /**
     * Radius for Gaussian Blur, Max - 25.0f
     *
     * @param value Radius
     */
    public float setRadius(float value) {
        // Clamps to the intrinsic's range: 30 becomes 25, and 0 or -1 become 1e-10. The stored
        // value is returned.
        if (value <= 0.0f)
            value = 1e-10F;
        else if (value > 25.0F)
            value = 25.0F;

        radius = value;
        blurScript.setRadius(radius);

        return radius;
    }

    /**
     * The RenderScript context goes too; after release, blur calls do nothing.
     */
    public void release() {
        bitmap = null;
        destroyAllocation(inputAllocation);
        destroyAllocation(outputAllocation);
        destroyAllocation(tempAllocation);

        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }

        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }

    public void blur(Bitmap bitmap) {
        if (renderScript == null)
            return;

        if (inputAllocation == null || outputAllocation == null)
            return;

        // The source is the held bitmap, not the parameter; the parameter only receives the
        // blurred output and must match the allocation size.
        tempAllocation.copyFrom(this.bitmap);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(bitmap);
    }

    public void blurFromYuv(byte[] data, Bitmap bitmap) {
        if (renderScript == null)
            return;

        // The bytes go into the NV21 input allocation, which is sized from the bitmap given at
        // construction.
        inputAllocation.copyFrom(data);
        yuvConverter.forEach(tempAllocation);

        // The unblurred RGB frame goes to the passed bitmap, and the blurred frame to the held
        // bitmap.
        tempAllocation.copyTo(bitmap);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(this.bitmap);
    }

    public float getRadius() {
        return radius;
    }
}
