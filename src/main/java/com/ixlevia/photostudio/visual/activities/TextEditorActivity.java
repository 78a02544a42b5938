package com.ixlevia.photostudio.visual.activities;

import android.graphics.Color;

import com.ixlevia.photostudio.core.AppContext;

/**
 * Colour and size helpers of the text editor.
 */
public class TextEditorActivity {
	/**
	 * Colour used while a colour setting has no stored value.
	 */
	private static final int DEFAULT_COLOR = Color.WHITE;

	/**
	 * Turns a stored colour setting (an ARGB int written as a decimal string) into a colour;
	 * an absent or unreadable value gives the default colour.
	 */
	public static int resolveColor(String settingsValue) {
		if (settingsValue == null) {
			return DEFAULT_COLOR;
		}
		try {
			// Parsed as a long so "4294967295" (opaque white, unsigned) fits; the cast keeps the
			// low 32 bits, giving -1.
			return (int) Long.parseLong(settingsValue.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_COLOR;
		}
	}

	/**
	 * Scales a size given in dp to pixels of this screen.
	 */
	public static float scaleSize(float size) {
		// Example: 30 dp at density 2.0 gives 60 px.
		return size * AppContext.getContext().getResources().getDisplayMetrics().density;
	}
}
