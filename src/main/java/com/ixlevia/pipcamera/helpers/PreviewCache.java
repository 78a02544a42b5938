/*
 * Keeps rendered effect thumbnails keyed by effect id in a memory-bounded LRU cache shared through
 * one static instance; PreviewLoader reads it before rendering and fills it once a render
 * finishes.
 */
package com.ixlevia.pipcamera.helpers;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Effect thumbnails in memory, by effect id; dropped with the effect chooser's views.
 */
public class PreviewCache {
    private static final PreviewCache INSTANCE = new PreviewCache();

    /**
     * The limit of 8 * 1024 * 1024 = 8,388,608 is counted in bytes because sizeOf reports each
     * bitmap's byte count; a 200 by 200 ARGB_8888 thumbnail takes 160,000 bytes, so about 52 of
     * them fit before the least recently used ones are evicted.
     */
    private final LruCache<Integer, Bitmap> bitmaps = new LruCache<Integer, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static PreviewCache getInstance() {
        return INSTANCE;
    }

    Bitmap get(int effectId) {
        return bitmaps.get(effectId);
    }

    void put(int effectId, Bitmap bitmap) {
        bitmaps.put(effectId, bitmap);
    }

    void remove(int effectId) {
        bitmaps.remove(effectId);
    }

    public void clear() {
        bitmaps.evictAll();
    }
}
