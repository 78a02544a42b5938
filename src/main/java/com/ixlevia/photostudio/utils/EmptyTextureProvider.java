/*
 * TextureSource that reports no usable textures while still giving callers a resource-name pattern
 * and a one-element id array.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmptyTextureProvider implements TextureSource {

    @Override
    public String getUrlFormat(Context context) {
        // Formatting this pattern with 5 gives "<package>:drawable/tex5", a drawable name inside
        // the app's own package.
        return context.getPackageName() + ":drawable/" + "tex%1$s";
    }

    @Override
    public boolean hasTexture(int index) {
        return false;
    }

    @Override
    public int[] getTextureIds() {
        // Returns one id, 0, not an empty array, although hasTexture and getTextureResId report
        // nothing usable for it.
        return new int[]{0};
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRanges() {
        return new LinkedHashMap<Integer, Pair<Integer, Integer>>();
    }

    @Override
    public boolean isBaseTexture(int index) {
        return false;
    }

    @Override
    public int getMaxId() {
        return 0;
    }

    @Override
    public int getTextureResId(int id) {
        return 0;
    }

}
