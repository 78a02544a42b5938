package com.ixlevia.photostudio.listeners;

/**
 * Callbacks of a pack task; they may arrive off the main thread.
 */
public interface PackDownloadListener {
    void onStarted();

    void onProgress(int progress);

    /**
     * Called at the end of the task; success is false when it failed.
     */
    void onFinished(boolean success);
}
