/*
 * Stand-in for android.support.v8.renderscript (the support RenderScript, which is not on Maven
 * Central and does not run under Robolectric): a context that the allocations and intrinsics below
 * need; the work itself is done in Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Releases nothing in this stub, unlike the real context, which tears down its native state.
     */
    public void destroy() {
    }
}
