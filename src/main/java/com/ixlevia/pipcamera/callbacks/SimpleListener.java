/*
 * Callback pair for a primary and a secondary action.
 */
package com.ixlevia.pipcamera.callbacks;

public interface SimpleListener {
    void onPrimaryAction();

    void onSecondaryAction();
}
