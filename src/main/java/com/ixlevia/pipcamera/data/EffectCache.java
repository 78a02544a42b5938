/*
 * Disk-backed thumbnail cache for effect previews, shared by all instances through one static
 * store. The static block opens a cache of 10 * 1024 * 1024 bytes (10 MB) in the "cache_effects"
 * directory on first use of the class, so App's instance must already exist then. Each instance
 * describes one effect and saves or loads its bitmap using the effect id as the key.
 */
package com.ixlevia.pipcamera.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.utils.ThumbnailDiskCache;
import com.ixlevia.pipcamera.core.App;

import java.io.File;

/**
 * Small cache for effects
 */
public class EffectCache {

    /**
     * Every accessor checks this for null. If create returned null, saves do nothing, loads return
     * null and isCached reports false.
     */
    private static ThumbnailDiskCache bitmapCache;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(App.getInstance(), "cache_effects");
        bitmapCache = ThumbnailDiskCache.create(App.getInstance(), cacheDir, 10 * 1024 * 1024);
    }

    private int effectId;
    private int packId;
    private int indexInPack;

    public EffectCache(int effectId, int packId, int indexInPack) {
        this.effectId = effectId;
        this.packId = packId;
        this.indexInPack = indexInPack;
    }

    private static Bitmap getCachedBitmap(final String key) {
        if (bitmapCache != null) {
            return bitmapCache.get(key);
        } else {
            return null;
        }
    }

    private static void putCachedBitmap(final String key, final Bitmap bmp) {
        // Keys already present are skipped, so a second save for the same effect id never replaces
        // the first bitmap.
        if (bitmapCache != null && !bitmapCache.contains(key)) {
            bitmapCache.put(key, bmp);
        }
    }

    public int getEffectId() {
        return effectId;
    }

    public void saveBitmap(Bitmap bitmap) {
        // Only effectId forms the key, so packId and indexInPack do not separate cache entries.
        String key = String.valueOf(effectId);
        putCachedBitmap(key, bitmap);
    }

    public int getPackId() {
        return packId;
    }

    public int getIndexInPack() {
        return indexInPack;
    }

    public Bitmap loadBitmap() {
        String key = String.valueOf(effectId);
        return getCachedBitmap(key);
    }

    public boolean isCached() {
        return bitmapCache != null && bitmapCache.contains(String.valueOf(effectId));
    }
}
