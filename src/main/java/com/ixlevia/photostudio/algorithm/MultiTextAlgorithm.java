package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.data.MultiTextCookie;

/**
 * Draws every text of the cookie onto the pixels in place.
 */
public class MultiTextAlgorithm extends TextAlgorithm {
    public MultiTextAlgorithm(int[] pixels, ImageCallback callback, int width, int height, MultiTextCookie cookie) {
        // All texts are drawn in one pass over a single bitmap, in list order.
        super(pixels, callback, width, height, cookie.getTextCookies());
    }
}
