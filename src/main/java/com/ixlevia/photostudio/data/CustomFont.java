package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.ixlevia.photostudio.core.AppContext;

import java.io.File;

/**
 * Font entry with no preview bitmap: cacheBitmap does nothing, isCached is always false and
 * getBitmap is always null.
 */
public class CustomFont implements Miniature {

    private int fontId;
    private int packId;
    private Typeface typeface;
    private String name = "";
    // путь к файлу шрифта
    private String path;
    // загружен ли шрифт из assets
    private boolean fromAssets;
    private String familyName;
    private int style;

    /**
     * Создает элемент для шрифта
     * 
     * @param typeface
     * 			шрифт
     * @param fontId
     * 			id шрифта
     * @param packId
     * 			id пака, к которому относится шрифт
     */
    public CustomFont(Typeface typeface, int fontId, int packId) {
        this.fontId = fontId;
        this.packId = packId;
        this.typeface = typeface;
    }

    public CustomFont(String familyName, int style, int fontId, int packId) {
        // Only this constructor sets familyName and style. The others leave familyName null and
        // style 0.
        this(Typeface.create(familyName, style), fontId, packId);
        this.familyName = familyName;
        this.style = style;
        name = familyName;
    }

    /**
     * Создает элемент для шрифта
     * 
     * @param fullName
     * 			путь к шрифту
     * @param fontId
     * 			id шрифта
     * @param packId
     * 			id пака, к которому относится шрифт
     * @param isFromAssets
     * 			загружать ли шрифт из assets
     */
    public CustomFont(String fullName, int fontId, int packId, boolean isFromAssets) {
        this.fontId = fontId;
        this.packId = packId;
        this.path = fullName;
        this.fromAssets = isFromAssets;

        // The typeface is loaded at construction. fullName is read as an asset path or as a file
        // path, depending on the flag.
        typeface = isFromAssets ? Typeface.createFromAsset(AppContext.getContext().getAssets(), fullName) : Typeface.createFromFile(fullName);
        // The name is the last path segment, e.g. "fonts/title.ttf" -> "title.ttf". A path without
        // a separator is kept whole, because lastIndexOf returns -1.
        name = fullName.substring(fullName.lastIndexOf(File.separator) + 1);
    }

    public Typeface getTypeface() {
        return typeface;
    }
    
    @Override
    public void cacheBitmap(Bitmap bitmap) {
    }

    /**
     * Возвращает путь к файлу шрифта
     * 
     * @return путь к файлу шрифта
     */
    public String getPath() {
        return path;
    }

    /**
     * Загружен ли шрифт из assets
     * 
     * @return true - если шрифт из assets, false - в противном случае
     */
    public boolean isFromAssets() {
        return fromAssets;
    }

    public String getFamilyName() {
        return familyName;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public int getId() {
        return fontId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    public int getStyle() {
        return style;
    }

    @Override
    public void unfavorite() {
        // The "FAVORITE:" prefix differs from the stickers' "FAVORITE_STICKER", so a font and a
        // sticker with the same id keep separate favorite flags.
        AppContext.getSettings().put("FAVORITE:" + getId(), "0");
    }

    public void favorite() {
        AppContext.getSettings().put("FAVORITE:" + getId(), "1");
    }

    public boolean isFavorite() {
        return AppContext.getSettings().getBoolean("FAVORITE:" + getId(), "");
    }
}
