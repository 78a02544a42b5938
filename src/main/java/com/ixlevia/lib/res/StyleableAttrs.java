package com.ixlevia.lib.res;

import com.ixlevia.lib.R;

/** Styleable arrays of the library's custom views, as generated into R. */
public final class StyleableAttrs {
    public static final int[] ImageReveal = R.styleable.ImageReveal;
    public static final int[] MainScreenButton = R.styleable.MainScreenButton;
    public static final int[] SquaredFrameLayout = R.styleable.SquaredFrameLayout;

    private StyleableAttrs() {
    }
}
