package com.ixlevia.photostudio.visual.components;

/**
 * The host of pack items: the item it shows, and the actions started from an item.
 */
public interface PackActionListener {
    /**
     * The pack item the host currently shows.
     */
    AddOnView getPackItem();

    void onDownloadPack(AddOnView pack);

    void onRemovePack(AddOnView pack);

    void close(boolean closeAll);
}
