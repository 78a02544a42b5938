package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import java.util.Map;

/**
 * Describes the bundled textures and the texture id range of each texture pack.
 */
public interface TextureSource {
	/**
	 * Texture ids use the same numbering as the ranges in getRanges.
	 */
	boolean hasTexture(int textureId);

	int[] getTextureIds();

	/**
	 * Maps a pack id to a pair of (first texture id, last texture id).
	 */
	Map<Integer, Pair<Integer, Integer>> getRanges();

	boolean isBaseTexture(int textureId);

	int getMaxId();

	String getUrlFormat(Context context);

	int getTextureResId(int textureId);
}
