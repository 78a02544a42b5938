package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.List;

/**
 * The stickers of a sticker operation; decor when its stickers are decor.
 */
public class StickerOperationCookie implements Serializable {
    private final List<SvgCookies> stickers;

    public StickerOperationCookie(List<SvgCookies> stickers) {
        this.stickers = stickers;
    }

    public List<SvgCookies> getStickers() {
        return stickers;
    }

    public boolean isDecor() {
        // Only the first sticker is checked; an empty list is never decor.
        return !stickers.isEmpty() && stickers.get(0).isDecor;
    }
}
