package com.ixlevia.lib.res;

import com.ixlevia.lib.R;

/** Colour resource ids the library reads through ColorHelper. */
public final class ColorRes {
    public static final int component_background = R.color.component_background;
    public static final int bottom_menu_text = R.color.bottom_menu_text;

    private ColorRes() {
    }
}
