/*
 * A process-wide singleton that holds favourite stickers in the order they were added.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.Vector;

/**
 * In-memory list of favourite stickers; Clipart keeps the matching FAVORITE_STICKER prefs.
 */
public class FavoriteManager {
	private static final FavoriteManager INSTANCE = new FavoriteManager();

	private final Vector<Clipart> favorites = new Vector<>();

	public static FavoriteManager getInstance() {
		return INSTANCE;
	}

	public void add(Clipart clipart) {
		// Duplicates are found with Clipart.equals, so each equal sticker is kept once.
		if (!favorites.contains(clipart)) {
			favorites.add(clipart);
		}
	}

	public void remove(Clipart clipart) {
		// Removing a sticker that is not in the list does nothing.
		favorites.remove(clipart);
	}
}
