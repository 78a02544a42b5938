/*
 * ClipartSource that offers no packs; each collection getter builds a new empty container per
 * call, so what one caller changes never shows up in later results.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider with no stickers. Every lookup is false or empty and the count is 0, so isVectorPack is
 * true only for negative indexes.
 */
public class EmptyStickerProvider implements ClipartSource {

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        return new LinkedHashMap<Integer, Pair<Integer, Integer>>();
    }

    @Override
    public boolean isPackAvailable(int index) {
        return false;
    }

    @Override
    public int getClipartCount() {
        return 0;
    }

    @Override
    public boolean isPackLoaded(int index) {
        return false;
    }

    @Override
    public List<Integer> getPackIds() {
        return new ArrayList<Integer>();
    }

    @Override
    public boolean isVectorPack(int index) {
        // Compares against getClipartCount instead of a literal, so a subclass that overrides the
        // count changes the result; with the count of 0 here, index -1 gives true and 0 gives
        // false.
        return index < getClipartCount();
    }

    @Override
    public List<Clipart> getAllCliparts() {
        return new ArrayList<Clipart>();
    }

    @Override
    public boolean isPackRecolorable(int id) {
        return false;
    }

    @Override
    public boolean isPackFree(int id) {
        return false;
    }

}
