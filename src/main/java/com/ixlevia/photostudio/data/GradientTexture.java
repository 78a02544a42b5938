/*
 * Describes a gradient texture entry whose thumbnail lives in a shared on-disk cache keyed by the
 * texture id as a string. The static block builds that cache once when the class is loaded, and
 * every static helper checks it for null, so without a cache loads return null and saves do
 * nothing. getBitmap decodes the file at path when one has been set with setPath, and otherwise
 * falls back to the cached thumbnail. Instances are equal when texture id and pack id match.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;

import java.io.File;

/**
 * Элемент текстуры с градиентом.
 *
 *
 */
public class GradientTexture implements Miniature {
    private static ThumbnailDiskCache cache;

    private int textureId;
    private int packId;
    private String path;
    private GradientEnum gradient;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "gradient_tex_thumbnails");
        // Size limit of 10 MB for the cache shared by all gradient textures.
        cache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    /**
     * Создает элемент для текстуры с градиентом
     * 
     * @param id
     * 			id текстуры
     * @param gradientType
     * 			тип градиента
     */
    public GradientTexture(int id, GradientEnum gradientType) {
        this.textureId = id;
        // Every gradient texture gets the same pack id, so equality and hashing in practice depend
        // on the texture id alone.
        this.packId = 99;
        this.gradient = gradientType;
        
        setPath(path);
    }

    /**
     * Загружает из кеша миниатюру для текстуры
     * 
     * @param textureCacheKey
     * 				ключ для поиска миниатюры в кеше
     */
    public static Bitmap loadBitmap(String textureCacheKey) {
        if (cache != null) {
            return cache.get(textureCacheKey);
        }
        return null;
    }

    /**
     * Сохраняет миниатюру текстуры в кеш
     * 
     * @param textureCacheKey
     * 				ключ для поиска миниатюры в кеше
     * @param miniature
     * 				миниатюра
     */
    public static void saveToCache(String textureCacheKey, Bitmap miniature) {
        // A key already present is left untouched, so the first thumbnail stored for an id is the
        // one kept.
        if (cache != null && !cache.contains(textureCacheKey)) {
            cache.put(textureCacheKey, miniature);
        }
    }

    /**
     * Возвращает тип градиента
     * 
     * @return тип градиента
     */
    public GradientEnum getGradient() {
        return gradient;
    }

    @Override
    public void cacheBitmap(Bitmap miniature) {
        if (miniature != null) {
           saveToCache(String.valueOf(textureId), miniature);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }


    @Override
    public boolean isCached() {
        return cache != null && cache.contains(String.valueOf(textureId));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        GradientTexture texture = (GradientTexture) o;

        if (textureId != texture.textureId) return false;
        return packId == texture.packId;
    }

    @Override
    public Bitmap getBitmap() {
        // A set path takes precedence even when a cached thumbnail exists; decodeFile returns null
        // for a file it cannot read.
        if (path != null) {
            return BitmapFactory.decodeFile(path);
        }
        return loadBitmap(String.valueOf(textureId));
    }


    @Override
    public int getId() {
        return textureId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public int hashCode() {
        // For id 5 in pack 99 this gives 31*(31+5)+99 = 1215.
        int result = 31 + textureId;
        result = 31 * result + packId;
        return result;
    }

    @Override
    public void unfavorite() {}

    @Override
    public String toString() {
        return "GradientTexture [id=" + textureId + ", pack=" + packId + ", path=" + path + "]";
    }
}
