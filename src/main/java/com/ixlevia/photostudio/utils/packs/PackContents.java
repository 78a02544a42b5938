package com.ixlevia.photostudio.utils.packs;

/**
 * The files of a pack and the ids of its child packs.
 */
public class PackContents {
    public String[] files;

    public int[] childIds;

    public PackContents(String[] files, int[] childIds) {
        // The arrays are stored as given, not copied.
        this.files = files;
        this.childIds = childIds;
    }
}
