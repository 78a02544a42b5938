/*
 * Stand-in for android.support.v8.renderscript.Element (support RenderScript, see RenderScript):
 * the cell of an allocation, one byte per channel.
 */
package android.support.v8.renderscript;

public class Element extends BaseObj {
    final int channels;
    /** Pixel data that can be copied from and to a Bitmap. */
    final boolean pixel;

    private Element(RenderScript rs, int channels, boolean pixel) {
        super(rs);
        this.channels = channels;
        this.pixel = pixel;
    }

    public static Element U8(RenderScript rs) {
        return new Element(rs, 1, false);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(rs, 4, false);
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element(rs, 4, true);
    }
}
