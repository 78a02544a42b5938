/*
 * Describes the textures the app knows: ids 30 to 38 are built-in drawables named tex30 to tex38,
 * and getRanges maps further keys to pairs of texture ids. hasTexture, isBaseTexture and getMaxId
 * all use TEXTURES_MAX_ID. getTextureResId relies on getTextureIds and getTextureResIds being
 * parallel arrays in the same order.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.Context;
import android.util.Pair;

import com.ixlevia.photostudio.utils.TextureSource;
import com.ixlevia.pipcamera_ce.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextureInfoProvider implements TextureSource {
    private static final int TEXTURES_MAX_ID = 38;

    @Override
    public boolean hasTexture(int textureId) {
        // Accepts 30 to 38 and 235 to 281 inclusive; the second span is the pair stored under key
        // 22 in getRanges.
        return textureId >= 30 && textureId <= TEXTURES_MAX_ID || textureId >= 235 && textureId <= 281;
    }

    @Override
    public int[] getTextureIds() {
        return new int[]{30, 31, 32, 33, 34, 35, 36, 37, 38};
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRanges() {
        // LinkedHashMap keeps insertion order, so iteration follows this list, with 22 after 61,
        // and not key order.
        Map<Integer, Pair<Integer, Integer>> ranges = new LinkedHashMap<>();
        ranges.put(15, Pair.create(119, 169));
        ranges.put(20, Pair.create(171, 234));
        ranges.put(26, Pair.create(282, 349));
        ranges.put(27, Pair.create(350, 392));
        ranges.put(29, Pair.create(394, 436));
        ranges.put(60, Pair.create(719, 756));
        ranges.put(61, Pair.create(757, 788));
        ranges.put(22, Pair.create(235, 281));
        ranges.put(37, Pair.create(437, 446));
        ranges.put(41, Pair.create(447, 460));
        ranges.put(44, Pair.create(461, 559));
        ranges.put(46, Pair.create(560, 572));
        ranges.put(47, Pair.create(573, 589));
        ranges.put(51, Pair.create(590, 605));
        ranges.put(54, Pair.create(606, 718));
        ranges.put(70, Pair.create(789, 804));
        ranges.put(73, Pair.create(805, 825));
        ranges.put(83, Pair.create(826, 845));
        ranges.put(94, Pair.create(846, 864));
        ranges.put(99, Pair.create(865, 887));
        ranges.put(102, Pair.create(888, 912));
        ranges.put(109, Pair.create(913, 923));
        ranges.put(122, Pair.create(924, 942));
        ranges.put(166, Pair.create(943, 968));
        ranges.put(184, Pair.create(969, 1002));
        ranges.put(190, Pair.create(1003, 1023));
        ranges.put(193, Pair.create(1024, 1064));
        ranges.put(205, Pair.create(1065, 1117));
        ranges.put(208, Pair.create(1118, 1140));
        return ranges;
    }

    @Override
    public boolean isBaseTexture(int textureId) {
        // Unlike hasTexture, this counts every id from 0 up to the maximum.
        return (textureId >= 0 && textureId <= TEXTURES_MAX_ID);
    }

    @Override
    public int getMaxId() {
        return TEXTURES_MAX_ID;
    }

    @Override
    public String getUrlFormat(Context context) {
        // The %1$s slot takes the texture id, so formatting with 31 yields the package name
        // followed by :drawable/tex31.
        return context.getPackageName() + ":drawable/tex%1$s";
    }

    @Override
    public int getTextureResId(int textureId) {
        // The binary search needs getTextureIds sorted ascending: 33 is found at index 3 and maps
        // to tex33, while 29 gives a negative index and so -1.
        int idx = Arrays.binarySearch(getTextureIds(), textureId);
        return idx > -1 ? getTextureResIds()[idx] : -1;
    }

    public int[] getTextureResIds() {
        return new int[] {
                R.drawable.tex30, R.drawable.tex31, R.drawable.tex32,
                R.drawable.tex33, R.drawable.tex34, R.drawable.tex35,
                R.drawable.tex36, R.drawable.tex37, R.drawable.tex38
        };
    }
}
