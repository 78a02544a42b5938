package com.ixlevia.photostudio.utils.packs;

/**
 * The pack types the registries know (see getIdsByType).
 */
public class PackTypes {
    public static int[] getAll() {
        // A new array on each call, so callers may change it.
        return new int[] { 2, 4, 5, 6, 7, 8 };
    }
}
