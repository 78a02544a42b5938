package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.AppContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Registry of the text templates of each font pack, taken from its source.
 */
public class TextEditorTemplates {
	private static final TextEditorTemplates INSTANCE = new TextEditorTemplates();

	private TextTemplateSource source = new EmptyTemplateProvider();
	private Hashtable<Integer, List<TextEditorMagicTemplate>> templatesByPack = new Hashtable<>();

	public static TextEditorTemplates getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds one template for each id, in the order given.
	 */
	public static List<TextEditorMagicTemplate> createTemplates(int[] templateIds) {
		// An empty id array gives an empty list.
		List<TextEditorMagicTemplate> templates = new ArrayList<>();
		for (int id : templateIds) {
			templates.add(new TextEditorMagicTemplate(id));
		}
		return templates;
	}

	/**
	 * Sets the source and takes in the templates of the packs already installed.
	 */
	public void setSource(TextTemplateSource source) {
		this.source = source;
		// Templates from the previous source are dropped before the installed packs are read
		// again.
		templatesByPack.clear();
		for (int packId : source.getPackIds()) {
			if (AppContext.getPackRegistry().isDownloaded(packId)) {
				// release takes each pack's template list from the new source.
				release(packId);
			}
		}
	}

	/**
	 * Takes in the templates of a just downloaded font pack; packs the source does not know are
	 * skipped.
	 */
	public void release(int packId) {
		// Unknown packs are skipped; releasing a pack again replaces its list.
		if (source.getPackIds().contains(packId)) {
			templatesByPack.put(packId, source.getTemplates(packId));
		}
	}
}
