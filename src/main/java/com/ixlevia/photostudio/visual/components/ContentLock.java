/*
 * Declares the callback a locked-content flow calls once the content has been unlocked.
 */
package com.ixlevia.photostudio.visual.components;

/**
 * Locked content.
 */
public interface ContentLock {
    interface OnUnlockListener {
        void onUnlocked();
    }
}
