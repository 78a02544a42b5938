package com.ixlevia.photostudio.utils;

/**
 * One pixel buffer reused across processing runs.
 */
public class PixelBufferCache {
    private static int[] buffer;

    /**
     * A buffer of exactly size ints, or null when there is no memory for it.
     */
    public static synchronized int[] obtain(int size) {
        // The buffer is reused only for the same size; any other size allocates a new one.
        if (buffer == null || buffer.length != size) {
            // Drops the old buffer first so its memory can be reclaimed before the new allocation.
            buffer = null;
            try {
                buffer = new int[size];
            } catch (OutOfMemoryError e) {
                // After a failure the cache holds no buffer, so the next call tries again.
                return null;
            }
        }
        return buffer;
    }

    public static synchronized void clear() {
        buffer = null;
    }
}
