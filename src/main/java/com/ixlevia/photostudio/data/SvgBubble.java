package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;

import java.io.File;

/**
 * Speech bubble entry. It holds the margin and paddings for its caption and caches one preview per
 * id.
 */
public class SvgBubble implements Miniature {

    private static ThumbnailDiskCache cache;

    private int id;
    private int packId;
    private int margin;
    private int paddingX;
    private int paddingY;
    private boolean mirrored = false;

    static {
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "svg_bubble");
        // The thumbnail cache is limited to 10 MB.
        cache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    /**
     * Создает элемент для SVG баббла
     * 
     * @param id
     * 			id баббла
     * @param packId
     * 			id пака, к которому относится баббл
     * @param margin
     * 			отступ для надписи
     * @param paddingX
     * 			внутренний горизонтальный отступ (от краев) для надписи
     * @param paddingY
     * 			внутренний вертикальный отступ (от краев) для надписи
     */
    public SvgBubble(int id, int packId, int margin, int paddingX, int paddingY) {
        this.id = id;
        this.packId = packId;
        this.margin = margin;
        this.paddingX = paddingX;
        // This constructor leaves mirrored false.
        this.paddingY = paddingY;
    }

    /**
     * Создает элемент для SVG баббла
     *
     * @param id
     * 			id баббла
     * @param packId
     * 			id пака, к которому относится баббл
     * @param margin
     * 			отступ для надписи
     * @param paddingX
     * 			внутренний горизонтальный отступ (от краев) для надписи
     * @param paddingY
     * 			внутренний вертикальный отступ (от краев) для надписи
     * @param mirrored
     *          зеркальное отображение для баббла
     */
    public SvgBubble(int id, int packId, int margin, int paddingX, int paddingY, boolean mirrored) {
        this.id = id;
        this.packId = packId;
        this.margin = margin;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.mirrored = mirrored;
    }

    /**
     * Загружает из кеша миниатюру для баббла
     * 
     * @param SvgBubbleCacheKey
     * 				ключ для поиска миниатюры в кеше
     */
    public static Bitmap loadBitmap(String SvgBubbleCacheKey) {
        if (cache != null) {
            return cache.get(SvgBubbleCacheKey);
        }
        return null;
    }

    /**
     * Сохраняет миниатюру баббла в кеш
     * 
     * @param SvgBubbleCacheKey
     * 				ключ для поиска миниатюры в кеше
     * @param miniature
     * 				миниатюра
     */
    public static void saveToCache(String SvgBubbleCacheKey, Bitmap miniature) {
        if (cache != null && !cache.contains(SvgBubbleCacheKey)) {
            cache.put(SvgBubbleCacheKey, miniature);
        }
    }

    /**
     * Возвращает отступ для надписи
     * 
     * @return отступ для надписи
     */
    public int getMargin() {
        return margin;
    }

    @Override
    public void cacheBitmap(Bitmap miniature) {
        if (miniature != null) {
            // The key is the id alone. Bubbles with the same id but a different pack or mirroring
            // share one cached preview, and the first one stored is kept.
            saveToCache(String.valueOf(id), miniature);
        }
    }

    /**
     * Возвращает внутренний горизонтальный отступ (от краев) для надписи
     * 
     * @return внутренний горизонтальный отступ
     */
    public int getPaddingX() {
        return paddingX;
    }

    /**
     * Возвращает внутренний вертикальный отступ (от краев) для надписи
     * 
     * @return внутренний вертикальный отступ
     */
    public int getPaddingY() {
        return paddingY;
    }

    /**
     * Возвращает является ли зеркально отображенным
     * 
     * @return является ли зеркально отображенным
     */
    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public boolean isCached() {
        return cache != null && cache.contains(String.valueOf(id));
    }

    @Override
    public void unfavorite() {

    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(id));
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }
}
