package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider with no stickers. Every lookup is false or empty and the count is 0, so isBelowCount is
 * true only for negative indexes.
 */
public class EmptyStickerProvider implements StickerProvider {

    @Override
    public Map<Integer, Pair<Integer, Integer>> getSizeMap() {
        // A new mutable map is returned on each call.
        return new LinkedHashMap<Integer, Pair<Integer, Integer>>();
    }

    @Override
    public boolean isAvailable(int index) {
        return false;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isPremium(int index) {
        return false;
    }

    @Override
    public List<Integer> getIds() {
        return new ArrayList<Integer>();
    }

    @Override
    public boolean isBelowCount(int index) {
        return index < getCount();
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<Clipart>();
    }

    @Override
    public boolean isNew(int id) {
        return false;
    }

    @Override
    public boolean isDownloaded(int id) {
        return false;
    }

}
