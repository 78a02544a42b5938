package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ThumbnailDiskCache;
import com.ixlevia.photostudio.utils.FavoriteManager;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.File;

/**
 * Sticker tile. Its preview bitmap sits in a disk cache shared by all instances and keyed by the
 * sticker id as a decimal string, e.g. id 110005 -> "110005".
 */
public class Clipart implements Miniature {
    private static ThumbnailDiskCache previewCache;

    // индекс в кэше
    private int stickerId;
    // пака, к которому принадлежит стикер
    private int packId;
    // имя файла
    private String fileName;
    // вариант внутри пака
    private int variant;
    // расположение файла
    private String filePath;
    // формат файла 
    private boolean pngFormat;

    private int order;

    static {
        // The cache is built once, when the class is first loaded, so the application context must
        // already be set by then. The limit is 15 * 1024 * 1024 = 15,728,640 bytes.
        File cacheDir = ThumbnailDiskCache.getDirectory(AppContext.getContext(), "stickers_preview_v6");
        previewCache = ThumbnailDiskCache.create(AppContext.getContext(), cacheDir, 15 * 1024 * 1024);
    }

    /**
     * Создает элемент для стикера
     * 
     * @param id
     * 			id стикера
     * @param fileName
     * 			имя файла стикера
     * @param filePath
     * 			расположение файла
     * @param packId
     * 			id пака
     * @param order
     * 			порядок, в котором стикер будет отобрадаться в списке стикеров пака
     */
    public Clipart(int id, String fileName, String filePath, int packId, int order) {
        stickerId = id;
        this.packId = packId;
        this.filePath = filePath;
        // Stickers created by file name always start at variant 0.
        variant = 0;
        this.order = order;
        setFileName(fileName);
    }

    /**
     * Создает элемент для стикера
     * 
     * @param id
     * 			id стикера
     * @param variant
     * 			вариант стикера внутри пака
     * @param filePath
     * 			путь к файлу рисунка стикера
     * @param order
     * 			порядок, в котором стикер будет отобрадаться в списке стикеров пака
     */
    public Clipart(int id, int variant, String filePath, int order) {
        stickerId = id;
        // Variant stickers have no pack and no file name, so getFilePath returns filePath
        // unchanged.
        packId = 0;
        this.variant = variant;
        this.filePath = filePath;
        // setFileName is not called here, so pngFormat keeps its default false.
        fileName = null; 
        this.order = order;
    }
    
    /**
     * Возвращает вариант стикера
     * 
     * @return вариант стикера
     */
    public int getVariant() {
        return variant;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
           // savePreview skips keys already present, so the first bitmap cached for an id is the
           // one kept.
           savePreview(String.valueOf(stickerId), bitmap);
        }
    }

    /**
     * Устанавливает формат файла
     * 
     * @param pngFormat
     * 			true - если файл имеет формат PNG, false - в противном случае
     */
    public void setPngFormat(boolean pngFormat) {
        this.pngFormat = pngFormat;
    }

    /**
     * Возвращает путь к файлу
     * 
     * @return путь к файлу
     */
    public String getFilePath() {
        // без имени файла (вариант внутри пака) возвращается переданный путь
        if (fileName == null) {
            return filePath;
        }
        // для id из диапазона 110000-110099 имя файла возвращается как есть
        if (stickerId < 110000 || stickerId > 110099) {
            try {
                // Outside that range the name is resolved against the app data directory. Any
                // failure there yields an empty string, not an exception.
                return FileIOTools.getDataDir(AppContext.getContext()) + fileName;
            } catch (Exception e) {
                return "";
            }
        }
        return fileName;
    }

    /**
     * Устанавливает имя файла для стикера
     *
     * @param fileName
     *            имя файла
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Only the suffix is checked, case sensitively: "a.png" and "apng" both count, "A.PNG"
        // does not.
        pngFormat = fileName != null && fileName.endsWith("png");
    }

    /**
     * Возвращает имя файла стикера
     * 
     * @return имя файла стикера
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Возвращает формат изображения
     * 
     * @return true - если формат PNG, false - в противном случае
     */
    public boolean isPngFormat() {
        return pngFormat;
    }

    @Override
    public boolean isCached() {
        return previewCache != null && previewCache.contains(String.valueOf(stickerId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadPreview(String.valueOf(stickerId));
    }

    @Override
    public int getId() {
        return stickerId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void unfavorite() {
        // The settings flag and the FavoriteManager list are changed together here and in
        // addToFavorites, so they stay in step.
        AppContext.getSettings().put("FAVORITE_STICKER" + getId(), "0");
        FavoriteManager.getInstance().remove(this);
    }

    /**
     * Загружает из кеша изображение для переданного индекса.
     *
     * @param index
     *            Индекс изображения
     */
    public static Bitmap loadPreview(String index) {
        // These static helpers do nothing or return null when the cache could not be created.
        if (previewCache != null) {
            return previewCache.get(index);
        }

        return null;
    }

    /**
     * Удаляет выбранное изображение из кеша
     * 
     * @param index
     *            Индекс изображения
     */
    public static void removePreview(int index) {
        if (previewCache != null) {
            previewCache.remove(String.valueOf(index));
        }
    }

    /**
     * Сохраняет изображение в кеш
     *
     * @param index
     *            Индекс изображения
     * @param miniature
     *            Изображение
     */
    public static void savePreview(String index, Bitmap miniature) {
        if (previewCache != null && !previewCache.contains(index)) {
            previewCache.put(index, miniature);
        }
    }


    public void addToFavorites() {
        AppContext.getSettings().put("FAVORITE_STICKER" + getId(), "1");
        FavoriteManager.getInstance().add(this);
    }

    public boolean isFavorite() {
        return AppContext.getSettings().getBoolean("FAVORITE_STICKER" + getId(), "");
    }

}
