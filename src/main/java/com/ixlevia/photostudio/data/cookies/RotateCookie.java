package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

/**
 * The rotation codes of a rotate operation (1 = 90° clockwise, 0 = 90° counter-clockwise,
 * 10 = 180°), applied in order.
 */
public class RotateCookie implements Serializable {
    private final Vector<Integer> rotations;

    /**
     * The flag is true at every call site and its meaning is not known; it is not used.
     */
    public RotateCookie(Vector<Integer> rotations, boolean flag) {
        // Kept by reference, not copied, so later changes to the passed vector show up here.
        this.rotations = rotations;
    }

    public Vector<Integer> getRotations() {
        return rotations;
    }
}
