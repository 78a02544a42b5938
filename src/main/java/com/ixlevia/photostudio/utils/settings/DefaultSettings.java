package com.ixlevia.photostudio.utils.settings;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Base defaults for settings keys the shared code reads; apps append their own after these.
 * Every value is stored as a string, flags as "1" or "0".
 */
public class DefaultSettings {
	public List<Pair<String, String>> getDefaultSettings() {
		// A new list on each call; subclasses may add to it.
		List<Pair<String, String>> defaultSettings = new ArrayList<>();
		// Defaults apply only to keys absent from the store, so changing one leaves existing
		// stored values alone.
		defaultSettings.add(Pair.create("DEFAULT_STICKERS_ARE_COLORED", "0"));
		defaultSettings.add(Pair.create("TEXT_EDITOR_FONT", "0"));
		defaultSettings.add(Pair.create("COLLAGE_PICFRAMES_TEXTURE_ID2", "0"));
		defaultSettings.add(Pair.create("SAVE_FILE_PATH", ""));
		return defaultSettings;
	}
}
