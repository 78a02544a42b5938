/*
 * Implements AddOnView for a pack known only by its id. The pack is looked up in the app's pack
 * registry on every getPack call, and the options are fixed at construction. Of the view
 * callbacks, only setDownloadingState stores anything; progress, uninstalling and invalidate do
 * nothing.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;

/**
 * A pack known by its id alone, with no view of its own.
 */
public class SimplePackItem implements AddOnView {
    private final int packId;
    private final int options;
    private boolean downloading;

    public SimplePackItem(int packId, int options) {
        this.packId = packId;
        this.options = options;
    }

    @Override
    public ContentPack getPack() {
        // The result is not cached, so each call reflects whatever the registry holds at that
        // moment.
        return AppContext.getPackRegistry().getPack(packId);
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public void setDownloadingState(boolean downloading) {
        // This is the only state that changes after construction.
        this.downloading = downloading;
    }

    @Override
    public void setUninstallingState(boolean uninstalling) {
    }

    @Override
    public void setDownloadProgress(int progress) {
    }

    @Override
    public void invalidate() {
    }
}
