package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;

import java.util.Map;
import java.util.Vector;

/**
 * Registry of textures: the source tells which texture ids each texture pack covers, and the
 * downloaded packs are kept in the list of loaded packs.
 */
public class TextureManager {
	private static final TextureManager INSTANCE = new TextureManager();

	private TextureSource source = new EmptyTextureProvider();
	private Vector<Integer> loadedPacks = new Vector<>();

	public static TextureManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the source and takes in the texture packs already installed.
	 */
	public void setProvider(TextureSource source) {
		this.source = source;
		// Packs loaded under the previous source are forgotten before the installed ones are read
		// again.
		loadedPacks.clear();
		for (int packId : source.getRanges().keySet()) {
			if (AppContext.getPackRegistry().isDownloaded(packId)) {
				loadedPacks.add(packId);
			}
		}
	}

	/**
	 * Takes in a just downloaded texture pack.
	 */
	public void release(int packId) {
		// The contains check keeps each pack in the list only once.
		if (source.getRanges().containsKey(packId) && !loadedPacks.contains(packId)) {
			loadedPacks.add(packId);
		}
	}

	/**
	 * Forgets the pack and drops the saved text styles that use its textures.
	 */
	public void removePack(int packId) {
		// Boxed so that Vector removes the value, not the element at that index.
		loadedPacks.remove(Integer.valueOf(packId));
		Pair<Integer, Integer> range = source.getRanges().get(packId);
		if (range != null) {
			// Passes the pack's first and last texture ids.
			TextCookieStorage.getInstance().removeCookiesByTexture(range.first, range.second);
		}
	}

	/**
	 * Returns the name (the registry key) of the pack whose texture range holds the id, or null
	 * when no pack does.
	 */
	public String getPackName(int textureId) {
		for (Map.Entry<Integer, Pair<Integer, Integer>> entry : source.getRanges().entrySet()) {
			Pair<Integer, Integer> range = entry.getValue();
			// Both ends are inclusive: range (100, 149) holds ids 100 to 149.
			if (textureId >= range.first && textureId <= range.second) {
				ContentPack pack = AppContext.getPackRegistry().getPack(entry.getKey());
				// The first matching range wins; a pack the registry does not have gives null.
				return pack != null ? pack.getName() : null;
			}
		}
		return null;
	}
}
