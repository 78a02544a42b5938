/*
 * Holds app-wide constant values: fixed option arrays, PERCENT_VALUES filled by the static block
 * so that index i holds i for 0 to 100, and two values read from AppContext while the class
 * initialises.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.core.AppContext;

public class AppConstants {

    public static final boolean DEBUG_MODE = AppContext.isDebug();

    public static final int[] JPEG_QUALITIES = {75, 90, 99};
    public static final float[] BLUR_RADII = {3f, 4f, 5f, 6f, 7f, 8f, 10f, 12f, 14f, 18f, 22f, 26f, 40f, 60f, 90f};
    public static final float[] HALF_STEP_VALUES = {1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f, 5.5f, 6f, 6.5f, 7f};
    public static final float[] ODD_SIZES = {7f, 9f, 11f, 13f, 15f, 17f, 19f, 21f, 23f, 25f};
    public static final float[] PERCENT_VALUES = new float[101];
    static {
        for (int i = 0; i < PERCENT_VALUES.length; i++) {
            PERCENT_VALUES[i] = i;
        }
    }

    /**
     * AppContext must already hold a context when this class first loads; a 40 px dimension yields
     * 80.
     */
    public static final int TEMPLATE_ADD_WIDTH = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.template_add_width) * 2;

}
