/*
 * One shared instance passes pack downloads and download-state queries to a PackSource. Until
 * setSource is called, download does nothing and isDownloading returns false.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.packs.PackSource;

/**
 * Starts pack downloads through the source set at start-up; before that, downloads are ignored.
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();

    /**
     * Volatile, so a source set on one thread is seen by calls made on another.
     */
    private volatile PackSource source;

    public static DownloadManager getInstance() {
        return instance;
    }

    public void setSource(PackSource source) {
        this.source = source;
    }

    public void download(ContentPack pack) {
        if (source != null) {
            source.loadPack(pack);
        }
    }

    public boolean isDownloading(int packId) {
        return source != null && source.isDownloading(packId);
    }
}
