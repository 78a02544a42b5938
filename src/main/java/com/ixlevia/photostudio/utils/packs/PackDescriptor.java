package com.ixlevia.photostudio.utils.packs;

/**
 * A pack's descriptor: its id and body size, and the names and sizes of its files.
 */
public class PackDescriptor {
    public int id;

    public int size;

    /**
     * Parallel arrays: sizes[i] is the size of names[i].
     */
    public String[] names;

    public int[] sizes;
}
