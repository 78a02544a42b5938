package com.ixlevia.photostudio.utils;

/**
 * A generated text style template. The enum names are stored in the JSON of text styles, so they
 * must stay stable.
 */
public class TextEditorMagicTemplate {
	public enum MultiColorType {
		/**
		 * Renaming or removing a constant breaks reading text styles already stored.
		 */
		NONE
	}

	private final int id;

	public TextEditorMagicTemplate(int id) {
		this.id = id;
	}
}
