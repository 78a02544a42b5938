/*
 * Placeholder miniature with no image: it caches nothing, never reports itself cached and returns
 * a null bitmap, and two placeholders are equal when both their id and pack id match.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

public class EmptyMiniature implements Miniature {
    private int miniatureId;
    private int packId;
    
    /**
     * Pack id stays at its default of 0 with this constructor.
     */
    public EmptyMiniature(int id) {
        miniatureId = id;
    }

    public EmptyMiniature(int id, int pack) {
        miniatureId = id;
        packId = pack;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmptyMiniature that = (EmptyMiniature) o;

        if (getId() != that.getId()) return false;
        return packId == that.packId;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public int getId() {
        return miniatureId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public int hashCode() {
        // Hash folds id and pack id as 31*id+pack, so id 2 in pack 3 gives 65, matching the two
        // fields equals compares.
        int result = getId();
        result = 31 * result + packId;
        return result;
    }

    @Override
    public void unfavorite() {}
}
