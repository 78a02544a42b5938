package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;

import java.io.File;

/**
 * Text template entry. Its preview is cached by template id alone; the pack id is not part of the
 * key.
 */
public class TextEditorTemplate implements Miniature {

    private static ThumbnailDiskCache cache;

    private int templateId;
    private int packId;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "txt_tmpl_thumbs");
        // The thumbnail cache is limited to 10 MB.
        cache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    /**
     * Создает элемент для шаблона
     * 
     * @param id
     * 			id шаблона
     * @param packId
     * 			id пака, к которому относится шаблон
     */
    public TextEditorTemplate(int id, int packId) {
        this.templateId = id;
        this.packId = packId;
    }

    /**
     * Загружает из кеша миниатюру для шаблона
     * 
     * @param templateCacheKey
     * 				ключ для поиска миниатюры в кеше
     */
    public static Bitmap loadBitmap(String templateCacheKey) {
        if (cache != null) {
            return cache.get(templateCacheKey);
        }
        return null;
    }

    /**
     * Сохраняет миниатюру шаблона в кеш
     * 
     * @param templateCacheKey
     * 				ключ для поиска миниатюры в кеше
     * @param miniature
     * 				миниатюра
     */
    public static void saveToCache(String templateCacheKey, Bitmap miniature) {
        if (cache != null && !cache.contains(templateCacheKey)) {
            // Reached only when the key is absent, so an existing thumbnail is never replaced.
            cache.put(templateCacheKey, miniature);
        }
    }

    @Override
    public void cacheBitmap(Bitmap miniature) {
        if (miniature != null) {
            saveToCache(String.valueOf(templateId), miniature);
        }
    }

    @Override
    public boolean isCached() {
        return cache != null && cache.contains(String.valueOf(templateId));
    }


    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(templateId));
    }

    @Override
    public int getId() {
        return templateId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void unfavorite() {

    }

}
