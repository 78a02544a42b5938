package com.ixlevia.photostudio.visual.components;

import android.util.SparseIntArray;

/**
 * The download progress pack views last showed, kept per pack so a rebound view shows it again.
 */
public class CustomAddOnElementView {
    /**
     * Static, so a value outlives any one view and is shared by all views of the same pack.
     */
    private static final SparseIntArray progress = new SparseIntArray();

    /**
     * Returns 0 for a pack with no stored progress.
     */
    static int getProgress(int packId) {
        return progress.get(packId);
    }

    static void setProgress(int packId, int value) {
        progress.put(packId, value);
    }

    /**
     * After this, the pack reads 0 again.
     */
    public static void resetPack(int packId) {
        progress.delete(packId);
    }
}
