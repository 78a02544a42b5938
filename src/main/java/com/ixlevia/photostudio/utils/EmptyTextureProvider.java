package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Texture source with no textures. It still builds a resource path pattern whose %1$s is meant to
 * be filled by String.format.
 */
public class EmptyTextureProvider implements TextureSource {

    @Override
    public String getTexturePath(Context context) {
        return context.getPackageName() + ":drawable/" + "tex%1$s";
    }

    @Override
    public boolean isTextureLocked(int index) {
        return false;
    }

    @Override
    public int[] getTextureIds() {
        // Returns one id, 0, while the count is 0, so callers should not assume the two agree.
        return new int[]{0};
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getSizeMap() {
        return new LinkedHashMap<Integer, Pair<Integer, Integer>>();
    }

    @Override
    public boolean isTexturePremium(int index) {
        return false;
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public int getTextureIndex(int id) {
        // Every id maps to index 0.
        return 0;
    }

}
