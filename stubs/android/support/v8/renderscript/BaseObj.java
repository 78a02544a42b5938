/*
 * Stand-in for android.support.v8.renderscript.BaseObj (support RenderScript, see RenderScript):
 * the common base of the objects a RenderScript context owns.
 */
package android.support.v8.renderscript;

public class BaseObj {
    final RenderScript rs;

    BaseObj(RenderScript rs) {
        this.rs = rs;
    }

    /**
     * Frees nothing in this stub; the real object releases its native resources.
     */
    public void destroy() {
    }
}
