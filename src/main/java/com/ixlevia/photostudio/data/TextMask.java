package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;

import java.io.File;

/**
 * Элемент текстовой маски.
 *
 *
 */
public class TextMask implements Miniature {
    /**
     * Thumbnail cache shared by all text masks, keyed by mask id as a string.
     */
    private static ThumbnailDiskCache cache;

    private int maskId;
    private boolean locked;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "text_masks_thumbs");
        // The thumbnail cache is limited to 10 MB.
        cache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    /**
     * Создает элемент для текстовой маски
     * 
     * @param id
     * 			id маски
     * @param locked
     * 			заблокированная ли маска
     */
    public TextMask(int id, boolean locked) {
        this.maskId = id;
        // The locked flag is only stored. It has no effect on caching or loading.
        this.locked = locked;
    }

    /**
     * Загружает из кеша миниатюру для маски
     * 
     * @param maskCacheKey
     * 				ключ для поиска миниатюры в кеше
     */
    public static Bitmap loadBitmap(String maskCacheKey) {
        if (cache != null) {
            return cache.get(maskCacheKey);
        }
        return null;
    }

    /**
     * Сохраняет миниатюру маски в кеш
     * 
     * @param maskCacheKey
     * 				ключ для поиска миниатюры в кеше
     * @param miniature
     * 				миниатюра
     */
    public static void saveToCache(String maskCacheKey, Bitmap miniature) {
        if (cache != null && !cache.contains(maskCacheKey)) {
            cache.put(maskCacheKey, miniature);
        }
    }
    
    /**
     * Возвращает true, если маска заблокирована, false в противном случае.
     * 
     * @return true, если маска заблокирована, false в противном случае
     */
    public boolean isLocked() {
    	return locked;
    }
    
    @Override
    public void cacheBitmap(Bitmap miniature) {
        if (miniature != null) {
            saveToCache(String.valueOf(maskId), miniature);
        }
    }

    @Override
    public boolean isCached() {
        return cache != null && cache.contains(String.valueOf(maskId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(maskId));
    }

    @Override
    public int getId() {
        return maskId;
    }

    @Override
    public int getPackId() {
        // Built-in masks always report pack 0.
        return 0;
    }

    @Override
    public void unfavorite() {
        
    }
}
