/*
 * Extends the base default settings with this app's keys and their default values as string pairs.
 * It starts from the superclass list, appends each entry in order and returns that same list.
 * Every value is a string: flags use "1" or "0", and text values start as "".
 */
package com.ixlevia.pipcamera.helpers;

import android.util.Pair;

import com.ixlevia.photostudio.utils.settings.DefaultSettings;

import java.util.List;

public class PipCameraSettings extends DefaultSettings {
	@Override
	public List<Pair<String, String>> getDefaultSettings() {
		// The superclass list is extended in place with add(), so it must be a mutable list.
		List<Pair<String, String>> defaultSettings = super.getDefaultSettings();
		
		defaultSettings.add(Pair.create("UID", ""));
		
		defaultSettings.add(Pair.create("SAVE_ON_SDCARD2", "-1"));
		defaultSettings.add(Pair.create("OUTPUT_QUALITY", "2"));
		defaultSettings.add(Pair.create("IS_GRID_ENABLED", "1"));
		defaultSettings.add(Pair.create("FLASH_STATE", "0"));
		defaultSettings.add(Pair.create("FLIP_HORIZONTALLY", "0"));
		defaultSettings.add(Pair.create("FLIP_VERTICALLY", "0"));
		defaultSettings.add(Pair.create("LAST_TEXTURE_ID", "-1"));
		defaultSettings.add(Pair.create("FLASH_MODE", "-1"));
		defaultSettings.add(Pair.create("FLASH_MODE_BACK", "-1"));
		defaultSettings.add(Pair.create("FOCUS_MODE", "-1"));
		defaultSettings.add(Pair.create("SHOW_CHANGE_TEMPLATE_DIALOG", "1"));
		defaultSettings.add(Pair.create("SHOW_FACE_MASK", "1"));
		defaultSettings.add(Pair.create("SAVE_FILE_SD_CARD_PATH", ""));
		defaultSettings.add(Pair.create("USE_FLURRY", "1"));
		defaultSettings.add(Pair.create("LAST_TIME_CHECK_CONFIG", "0"));
		defaultSettings.add(Pair.create("IS_PUSH_ENABLED", "1"));
		defaultSettings.add(Pair.create("REPLACE_TEMPLATE", "-1"));
		defaultSettings.add(Pair.create("FIRST_TIME_SHOW_REVIEW_ALERT", "0"));
		defaultSettings.add(Pair.create("SHOW_MAKE_REVIEW_ALERT", "1"));
		defaultSettings.add(Pair.create("SHOW_NEW_CATEGORIES", "1"));
		defaultSettings.add(Pair.create("CAMERA_INDEX", "1"));
		defaultSettings.add(Pair.create("CAMERA_FORMAT", "0"));
		defaultSettings.add(Pair.create("APP_VERSION", ""));
		defaultSettings.add(Pair.create("LATEST_SKU", ""));
		defaultSettings.add(Pair.create("DRAW_WATERMARK", "1"));
		defaultSettings.add(Pair.create("USE_CACHE2", "1"));
		defaultSettings.add(Pair.create("SAVE_ORIGINAL", "0"));
		defaultSettings.add(Pair.create("ENABLE_GEOTAG", "0"));
		defaultSettings.add(Pair.create("CAMERA_SILENT", "1"));
		defaultSettings.add(Pair.create("IS_SHOWN_LAYERS_HELP", "0"));
		defaultSettings.add(Pair.create("IS_WAS_IAP", "0"));
		defaultSettings.add(Pair.create("LATEST_PIP", "-1"));
		
		// The key spelling must match the lookup in PackDownloadController.onPackClicked; renaming
		// either side turns the billing check off.
		defaultSettings.add(Pair.create("USE_GOOLE_IAP", "1"));
		defaultSettings.add(Pair.create("USE_APPODEAL", "0"));
		defaultSettings.add(Pair.create("CURRENT_FILTER", "0"));
		// Where packs, banners and previews are fetched from; runs and tests point these at this
		// machine.
		defaultSettings.add(Pair.create("PACK_SERVER_URL", "http://packs.example/"));
		defaultSettings.add(Pair.create("BANNER_SERVER_URL", "http://cdn.example/"));

		// Entries come after the base ones. A key the base list already holds would appear twice,
		// since nothing here removes duplicates.
		return defaultSettings;
	}
}
