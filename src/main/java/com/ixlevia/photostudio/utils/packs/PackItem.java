package com.ixlevia.photostudio.utils.packs;

/**
 * Decrypts a pack's bytes as they stream in.
 */
public interface PackItem {
    /**
     * Changes count bytes from start in place, once for each received chunk.
     */
    void decrypt(byte[] buffer, int start, int count);
}
