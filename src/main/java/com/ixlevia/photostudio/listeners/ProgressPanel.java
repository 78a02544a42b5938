/*
 * Contract for a panel that shows titled numeric progress and can be hidden.
 */
package com.ixlevia.photostudio.listeners;

public interface ProgressPanel {

    void show();

    void setTitle(String title);

    void setProgress(int progress);

    void hide();

    boolean isReady();

    int getProgress();

}
