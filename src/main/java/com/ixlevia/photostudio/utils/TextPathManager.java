package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.TextPath;

import java.util.Hashtable;

/**
 * Registry of the text paths by id.
 */
public class TextPathManager {
	private static final TextPathManager INSTANCE = new TextPathManager();

	/**
	 * Hashtable synchronizes each get and put.
	 */
	private Hashtable<Integer, TextPath> textPaths = new Hashtable<>();

	public static TextPathManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public TextPath getTextPath(int id) {
		return textPaths.get(id);
	}
}
