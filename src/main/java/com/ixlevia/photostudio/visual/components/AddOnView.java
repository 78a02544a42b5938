package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.ContentPack;

/**
 * A pack as shown on screen: the pack, how a click on it is handled (2 downloads it, 3 ignores
 * its lock) and its download and uninstall states.
 */
public interface AddOnView {
    ContentPack getPack();

    int getOptions();

    void setDownloadingState(boolean downloading);

    void setUninstallingState(boolean uninstalling);

    /**
     * Progress is a percent, 0 to 100.
     */
    void setDownloadProgress(int progress);

    void invalidate();
}
