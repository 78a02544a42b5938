package com.ixlevia.photostudio.utils;

/**
 * Removes a pack's registered content when the pack is uninstalled.
 */
public abstract class RemoveActionBase {
    /**
     * Called with the pack id on the uninstall thread, after the pack's files are deleted.
     */
    public abstract void remove(int id);
}
