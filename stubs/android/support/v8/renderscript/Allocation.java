/*
 * Stand-in for android.support.v8.renderscript.Allocation (support RenderScript, see
 * RenderScript): the memory of a Type, bytes in R, G, B, A order for four-channel elements.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation extends BaseObj {
    public static final int USAGE_SCRIPT = 1;
    public static final int USAGE_GRAPHICS_TEXTURE = 2;
    public static final int USAGE_SHARED = 128;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type type;
    byte[] data;

    private Allocation(RenderScript rs, Type type) {
        super(rs);
        this.type = type;
        this.data = new byte[type.getByteSize()];
    }

    /**
     * The usage flags, and the mipmap control below, are ignored here, unlike the support library.
     */
    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(rs, type);
    }

    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mipmaps, int usage) {
        return new Allocation(rs, type);
    }

    public Type getType() {
        return type;
    }

    /** The memory is freed; later copies fail. */
    @Override
    public void destroy() {
        data = null;
    }

    public void copyFrom(byte[] array) {
        if (array.length < data.length) {
            throw new RSIllegalArgumentException("Array too small for allocation type.");
        }
        System.arraycopy(array, 0, data, 0, data.length);
    }

    public void copyFrom(Bitmap bitmap) {
        int[] argb = bitmapPixels(bitmap);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            data[i * 4] = (byte) (c >> 16);
            data[i * 4 + 1] = (byte) (c >> 8);
            data[i * 4 + 2] = (byte) c;
            data[i * 4 + 3] = (byte) (c >>> 24);
        }
    }

    public void copyTo(Bitmap bitmap) {
        int[] argb = bitmapPixels(bitmap);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (data[i * 4 + 3] & 0xff) << 24 | (data[i * 4] & 0xff) << 16 | (data[i * 4 + 1] & 0xff) << 8
                    | (data[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(argb, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    /** The bitmap's pixels, once it is checked to match this allocation. */
    private int[] bitmapPixels(Bitmap bitmap) {
        // Only an RGBA_8888 element with an ARGB_8888 bitmap is accepted here; the support library
        // also copies matching ALPHA_8 and RGB_565 bitmaps.
        if (!type.element.pixel || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSIllegalArgumentException("Bitmap copies need an RGBA_8888 element and an ARGB_8888 bitmap");
        }
        if (bitmap.getWidth() != type.getX() || bitmap.getHeight() != type.getY()) {
            throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        int[] argb = new int[type.getX() * type.getY()];
        bitmap.getPixels(argb, 0, type.getX(), 0, 0, type.getX(), type.getY());
        return argb;
    }
}
