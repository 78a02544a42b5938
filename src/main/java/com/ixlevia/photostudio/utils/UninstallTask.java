/*
 * Runs a pack uninstall on a new thread. The listener is told at the start. Then the pack's folder
 * is removed, the uninstaller (if one is set) drops the pack's registered content, and the pack is
 * stored as not installed. The listener is then told whether every step ran without an exception.
 * Both listener calls run on that background thread.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.listeners.PackDownloadListener;

/**
 * Uninstalls a pack off the main thread: deletes its files, lets the uninstaller drop its content,
 * marks it not installed and stores that. The listener may be null.
 */
public class UninstallTask {
    private final ContentPack pack;
    private final PackDownloadListener listener;
    /**
     * Set this before start so that run, on the worker thread, finds it.
     */
    private RemoveActionBase uninstaller;

    public UninstallTask(ContentPack pack) {
        this(pack, null);
    }

    public UninstallTask(ContentPack pack, PackDownloadListener listener) {
        this.pack = pack;
        this.listener = listener;
    }

    public void setUninstaller(RemoveActionBase uninstaller) {
        this.uninstaller = uninstaller;
    }

    public void start() {
        new Thread(this::run).start();
    }

    private void run() {
        if (listener != null) {
            listener.onStarted();
        }
        // An exception in any step skips the steps after it and reports false.
        boolean success = true;
        try {
            AppContext.getPackRegistry().removePackFiles(pack.getFolder());
            if (uninstaller != null) {
                uninstaller.remove(pack.getId());
            }
            pack.setInstalled(false);
            pack.setUninstallInProgress(false);
            AppContext.getPackRegistry().updatePack(pack);
        } catch (Exception e) {
            success = false;
        }
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
