/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (support RenderScript, see
 * RenderScript): a Gaussian blur of the input allocation into the output, done in Java.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur extends BaseObj {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        if (element.channels != 1 && element.channels != 4) {
            throw new RSIllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur(rs);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    /**
     * Separable Gaussian (sigma = radius / 2, taps out to the radius), each channel on its own,
     * edges clamped.
     */
    public void forEach(Allocation output) {
        int w = input.getType().getX();
        int h = Math.max(1, input.getType().getY());
        int ch = input.getType().element.channels;
        int r = (int) Math.ceil(radius);
        // Sigma is half the radius here; the library's kernel uses another sigma, so blurred
        // values will not match device output exactly.
        float sigma = radius / 2f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        float[] src = new float[w * h * ch];
        for (int i = 0; i < src.length; i++) {
            src[i] = input.data[i] & 0xff;
        }
        float[] tmp = new float[src.length];
        pass(src, tmp, w, h, ch, kernel, r, sum, ch, w * ch);
        pass(tmp, src, h, w, ch, kernel, r, sum, w * ch, ch);
        for (int i = 0; i < src.length; i++) {
            output.data[i] = (byte) Math.round(src[i]);
        }
    }

    /** Blurs n cells spaced step apart along each of the lines, which lie lineStep apart. */
    private static void pass(float[] src, float[] dst, int n, int lines, int ch, float[] kernel, int r, float sum,
                             int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int c = 0; c < ch; c++) {
                int base = line * lineStep + c;
                for (int i = 0; i < n; i++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        v += kernel[k + r] * src[base + Math.min(n - 1, Math.max(0, i + k)) * step];
                    }
                    dst[base + i * step] = v / sum;
                }
            }
        }
    }
}
