package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.CustomFont;

import java.util.List;
import java.util.Vector;

/**
 * Source of the fonts of the text editor: bundled, custom and downloaded pack fonts by id.
 */
public abstract class FontProvider {
	public abstract CustomFont getFont(int id);

	public abstract CustomFont addCustomFont(String path);

	public abstract Vector<CustomFont> getFonts(int packId, List<Integer> disabledIds);

	/**
	 * The same pack lookup without the disabledIds list.
	 */
	public abstract Vector<CustomFont> getFonts(int packId);

	public abstract Vector<CustomFont> getFavoriteFonts(List<Integer> disabledIds);

	/**
	 * Starts loading the fonts.
	 */
	public abstract void start();

	public abstract Vector<CustomFont> getAllFonts();

	public abstract int getCount();

	public abstract Vector<Integer> getPackIds(int packId);

	public abstract int findPackId(int id);

	public abstract List<Integer> getUnsupportedFontIds();

	public abstract void removePack(int packId);

	public abstract boolean hasFavorites();

	public abstract void loadPack(int packId);

	public abstract boolean containsFont(int id);
}
