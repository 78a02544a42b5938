package com.ixlevia.pipcamera.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;
import android.util.Log;

public class RenderScriptBlur {
    private android.support.v8.renderscript.f yuvConverter;
    private android.support.v8.renderscript.e blurScript;
    private Bitmap bitmap;
    private float radius;
    private RenderScript renderScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Allocation tempAllocation;

    /**
     * The radius starts at 18.75 and the input allocation is sized for camera frames, since
     * allocate is called with true.
     */
    public RenderScriptBlur(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.radius = 18.75F;
        this.renderScript = RenderScript.a(context);

        allocate(true);

        this.yuvConverter = android.support.v8.renderscript.f.a(renderScript, Element.b(renderScript));
        this.yuvConverter.b(inputAllocation);

        createBlurAllocation();
    }

    private void destroyAllocation(Allocation value) {
        if (value == null)
            return;

        value.b();
    }

    /**
     * Keeps existing allocations when the output still matches the bitmap size, otherwise builds
     * new input and output allocations sized to it.
     */
    private void allocate(boolean usingVideo) {
        if (renderScript == null)
            return;

        if (inputAllocation != null || outputAllocation != null) {
            if (hasMatchingSize())
                return;
        }

        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();

        Type.a typeRgba = new Type.a(renderScript, Element.b(renderScript));
        typeRgba.a(width);
        typeRgba.b(height);
        typeRgba.a(false);
        typeRgba.b(false);

        if (usingVideo) {
            // Applies the YUV format code 17 to the input type so it can take camera frame bytes.
            typeRgba.c(17);
        }

        Type.a typeUchar4 = new Type.a(renderScript, Element.c(renderScript));
        typeUchar4.a(width);
        typeUchar4.b(height);
        typeUchar4.a(false);
        typeUchar4.b(false);

        Type inputType = typeRgba.a();
        Type outputType = typeUchar4.a();

        try {
            inputAllocation = Allocation.a(renderScript, inputType, Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.a(renderScript, outputType, Allocation.USAGE_SCRIPT);
        } finally {
            // The types are destroyed right after creating the allocations, even if creation
            // failed.
            inputType.b();
            outputType.b();
        }
    }

    private boolean hasMatchingSize() {
        boolean result = false;

        do {
            if (bitmap == null || outputAllocation == null)
                break;

            Type type = outputAllocation.a();

            if (type.e() != this.bitmap.getWidth() || type.f() != this.bitmap.getHeight())
                break;

            result = true;
        } while (false);

        return result;
    }

    private void createBlurAllocation() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Type.a typeUcharRs = new Type.a(renderScript, Element.c(renderScript));
        typeUcharRs.a(width);
        typeUcharRs.b(height);
        typeUcharRs.a(false);
        typeUcharRs.b(false);

        Type type = typeUcharRs.a();

        try {
            tempAllocation = Allocation.a(
                    renderScript,
                    type,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);

            blurScript = android.support.v8.renderscript.e.a(renderScript, Element.d(renderScript));
            // The blur reads from tempAllocation, which both blur paths fill before running the
            // script.
            blurScript.b(tempAllocation);

            try {
                blurScript.a(radius);
            } catch (RSIllegalArgumentException e) {
                Log.e(RenderScriptBlur.class.getSimpleName(), e.getMessage() + "\n" + "Radius = " + radius);
            }
        } finally {
            type.b();
        }
    }

    /**
     * Radius for Gaussian Blur, Max - 25.0f
     *
     * @param value Radius
     */
    public float setRadius(float value) {
        // Clamps into the range the blur accepts: zero or below becomes 1e-10, above 25 becomes
        // 25.
        if (value <= 0.0f)
            value = 1e-10F;
        else if (value > 25.0F)
            value = 25.0F;

        radius = value;
        blurScript.a(radius);

        return radius;
    }

    /**
     * The RenderScript context itself is kept; after release, blur calls will fail on the
     * destroyed allocations.
     */
    public void release() {
        bitmap = null;
        destroyAllocation(inputAllocation);
        destroyAllocation(outputAllocation);
        destroyAllocation(tempAllocation);

        if (blurScript != null) {
            blurScript.b();
            blurScript = null;
        }

        if (yuvConverter != null) {
            yuvConverter.b();
            yuvConverter = null;
        }
    }

    public void blur(Bitmap bitmap) {
        if (renderScript == null)
            return;

        if (inputAllocation == null || outputAllocation == null)
            return;

        // Blurs the bitmap held since construction, not the argument, which only receives the
        // result.
        tempAllocation.a(this.bitmap);
        blurScript.c(outputAllocation);
        outputAllocation.b(bitmap);
    }

    /**
     * Converts a camera frame into tempAllocation, copies that unblurred frame into the given
     * bitmap, then writes the blurred frame into the held bitmap.
     */
    public void blurFromYuv(byte[] data, Bitmap bitmap) {
        if (renderScript == null)
            return;

        inputAllocation.a(data);
        yuvConverter.c(tempAllocation);

        tempAllocation.b(bitmap);
        blurScript.c(outputAllocation);
        outputAllocation.b(this.bitmap);
    }

    public float getRadius() {
        return radius;
    }
}
