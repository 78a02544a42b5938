package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.AppContext;

/**
 * Whether a pack's content is on this device.
 */
public class PackChecker {
    /**
     * Asks the pack registry each time; nothing is cached here.
     */
    public static boolean isPackAvailable(int id) {
        return AppContext.getPackRegistry().isDownloaded(id);
    }
}
