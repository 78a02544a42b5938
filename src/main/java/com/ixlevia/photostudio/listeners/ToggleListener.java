/*
 * Contract for a control that can be shown, hidden, enabled and checked.
 */
package com.ixlevia.photostudio.listeners;

public interface ToggleListener {
    void show();

    void hide();

    void setVisible(boolean isVisible);

    void setEnabled(boolean isEnabled);
    
    void setChecked(boolean isChecked);
}
