package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * A pickable library item (sticker, font, mask, texture, template...) with an id, the id of the
 * pack it belongs to and a cached thumbnail.
 */
public interface Miniature {
    /**
     * Keeps the thumbnail; isCached reports whether one has been stored.
     */
    void cacheBitmap(Bitmap bitmap);

    boolean isCached();

    Bitmap getBitmap();

    int getId();

    int getPackId();

    void unfavorite();
}
