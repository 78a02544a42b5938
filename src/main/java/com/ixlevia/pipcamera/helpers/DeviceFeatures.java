package com.ixlevia.pipcamera.helpers;

import android.os.Build;

/**
 * Platform-level checks.
 */
public final class DeviceFeatures {
    /**
     * Only static checks, so the class has no instances.
     */
    private DeviceFeatures() {
    }

    /**
     * Hardware-accelerated views draw the camera overlay from API 18 on (clipPath support).
     */
    public static boolean supportsHardwareRendering() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * API 17 (Jelly Bean MR1) or later.
     */
    public static boolean isApi17OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Context.getExternalFilesDirs exists (API 19).
     */
    public static boolean isExtendedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
