/*
 * Stand-in for android.support.v8.renderscript.Type (support RenderScript, see RenderScript): the
 * element and size of an allocation, optionally holding an NV21 camera frame.
 */
package android.support.v8.renderscript;

import android.graphics.ImageFormat;

public class Type extends BaseObj {
    final Element element;
    private final int x;
    private final int y;
    final boolean nv21;

    private Type(RenderScript rs, Element element, int x, int y, boolean nv21) {
        super(rs);
        this.element = element;
        this.x = x;
        this.y = y;
        this.nv21 = nv21;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Bytes an allocation of this type holds: an NV21 frame is a Y plane plus a half-size VU plane. */
    int getByteSize() {
        return nv21 ? x * y * 3 / 2 : x * Math.max(y, 1) * element.channels;
    }

    public static class Builder {
        private final RenderScript rs;
        private final Element element;
        private int x;
        private int y;
        private boolean nv21;

        public Builder(RenderScript rs, Element element) {
            this.rs = rs;
            this.element = element;
        }

        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        /** Only plain 2D types are made, so mipmaps are not kept. */
        public Builder setMipmaps(boolean value) {
            return this;
        }

        /** Only plain 2D types are made, so cube faces are not kept. */
        public Builder setFaces(boolean value) {
            return this;
        }

        public Builder setYuvFormat(int format) {
            // The real builder also accepts YV12; this stub throws for every format but NV21.
            if (format != ImageFormat.NV21) {
                throw new RSIllegalArgumentException("Only NV21 is supported");
            }
            nv21 = true;
            return this;
        }

        public Type create() {
            if (x < 1) {
                throw new RSIllegalArgumentException("X dimension must be >= 1");
            }
            return new Type(rs, element, x, y, nv21);
        }
    }
}
