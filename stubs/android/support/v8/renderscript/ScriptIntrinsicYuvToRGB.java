/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicYuvToRGB (support RenderScript, see
 * RenderScript): converts an NV21 camera frame into RGBA, done in Java.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicYuvToRGB extends BaseObj {
    private Allocation input;

    private ScriptIntrinsicYuvToRGB(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element element) {
        return new ScriptIntrinsicYuvToRGB(rs);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * BT.601 video-range YUV to opaque RGBA; in NV21 each 2x2 block of Y shares one V, U pair.
     */
    public void forEach(Allocation output) {
        int w = input.getType().getX();
        int h = input.getType().getY();
        byte[] yuv = input.data;
        byte[] out = output.data;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float luma = 1.164f * ((yuv[y * w + x] & 0xff) - 16);
                int vu = w * h + (y >> 1) * w + (x & ~1);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int o = (y * w + x) * 4;
                out[o] = clamp(luma + 1.596f * v);
                out[o + 1] = clamp(luma - 0.813f * v - 0.391f * u);
                out[o + 2] = clamp(luma + 2.018f * u);
                out[o + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
