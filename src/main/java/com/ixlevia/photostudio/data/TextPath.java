package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * A path shape for text on a path. Its thumbnail is either a ready bitmap or drawn from its SVG
 * resource.
 */
public class TextPath implements Miniature {
    private int id;
    private int packId;
    private int svgResId;
    private Bitmap bitmap;

    public TextPath(int id, int packId, int svgResId) {
        this.id = id;
        this.packId = packId;
        this.svgResId = svgResId;
    }

    /**
     * Same test as isCached; false means the thumbnail has to be drawn from svgResId.
     */
    public boolean hasBitmap() {
        return bitmap != null;
    }

    public int getSvgResId() {
        return svgResId;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public boolean isCached() {
        return bitmap != null;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void unfavorite() {
    }
}
