package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;
import com.ixlevia.photostudio.utils.PackChecker;

import java.io.File;

/**
 * Элемент пользовательской текстовой маски.
 *
 *
 */
public class CustomTextMask implements Miniature {
    private static ThumbnailDiskCache cache;

    private int maskId;
    private String name;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "custom_text_masks_thumbs");
        // This is the only cache here created with the extra true argument. The limit is 10 * 1024
        // * 1024 = 10,485,760 bytes.
        cache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 10 * 1024 * 1024, true);
    }

    /**
     * Создает элемент для текстовой маски
     * 
     * @param id
     * 			id маски
     */
    public CustomTextMask(int id) {
        this.maskId = id;
    }

    public CustomTextMask(int id, String name) {
        this(id);
        this.name = name;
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

    public static ThumbnailDiskCache getCache() {
        return cache;
    }

    /**
     * Удаляет миниатюру маски из кеша
     * 
     * @param maskCacheKey
     * 				ключ для поиска миниатюры в кеше
     */
    public static void removeFromCache(int maskCacheKey) {
        // The key is taken as an int here but as a String in load and save. Both reach the cache
        // as String.valueOf of the id.
        if (cache != null) {
            cache.remove(String.valueOf(maskCacheKey));
        }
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
            // The key is also parsed as a pack id. When USE_CACHE2 is off, a non-numeric key
            // throws NumberFormatException; when it is on, the key is never parsed.
            if (AppContext.getSettings().isEnabled("USE_CACHE2") || PackChecker.isPackAvailable(Integer.valueOf(maskCacheKey))) {
                cache.put(maskCacheKey, miniature);
            }
        }
    }
    
    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            saveToCache(String.valueOf(maskId), bitmap);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // Custom masks always report pack 0.
        return 0;
    }

    @Override
    public void unfavorite() {
        
    }
}
