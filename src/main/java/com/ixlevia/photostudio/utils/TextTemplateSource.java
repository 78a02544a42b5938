package com.ixlevia.photostudio.utils;

import java.util.Hashtable;
import java.util.List;

/**
 * Source of the text templates of the font packs.
 */
public interface TextTemplateSource {
	/**
	 * Ids of the font packs this source has templates for; TextEditorTemplates skips all others.
	 */
	List<Integer> getPackIds();

	List<TextEditorMagicTemplate> getTemplates(int packId);

	Hashtable<Integer, Integer> getStyles();
}
