package com.ixlevia.photostudio.utils.packs;

/**
 * Told about a pack that has just been downloaded and installed.
 */
public interface PostDownloadListener {
    void onPostDownload(int packId);
}
