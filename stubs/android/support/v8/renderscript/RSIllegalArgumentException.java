/*
 * Stand-in for android.support.v8.renderscript.RSIllegalArgumentException (support RenderScript,
 * see RenderScript).
 */
package android.support.v8.renderscript;

public class RSIllegalArgumentException extends RuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
