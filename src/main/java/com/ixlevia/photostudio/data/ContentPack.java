package com.ixlevia.photostudio.data;

import com.ixlevia.photostudio.utils.packs.PackContents;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;

/**
 * State of one downloadable pack. The subclass keeps its stored state itself and overrides the
 * abstract members; one flag may be known under several names, which all read the same value.
 */
public abstract class ContentPack {
    private int version;

    /** Active and enabled are one flag; it starts off, as the pack table stores none. */
    private boolean active;

    public abstract String getName();

    public abstract String getUrl();

    public abstract boolean isInstalled();

    public abstract void setInstalled(boolean installed);

    public abstract boolean isLocked();

    public abstract void setLocked(boolean locked);

    public abstract Object getInfo();

    public abstract String getCookie();

    public abstract int getType();

    public abstract int getProgress();

    public abstract void setReceivedBytes(int receivedBytes);

    public abstract boolean isUninstallInProgress();

    public abstract void setUninstallInProgress(boolean uninstallInProgress);

    public abstract boolean isWasInstalled();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The version slot holds the pack id. */
    public int getId() {
        // The id and the version share one field, so setVersion also sets the id.
        return getVersion();
    }

    /**
     * SKU, key, product id, folder and data path all return the name.
     */
    public String getSku() {
        return getName();
    }

    public Object getKey() {
        return getName();
    }

    public String getProductId() {
        return getName();
    }

    public String getFolder() {
        return getName();
    }

    /** The pack folder, relative to the data dir. */
    public String getDataPath() {
        return getName();
    }

    public boolean isPaid() {
        // Paid means locked, so an unlocked pack reads as not paid.
        return isLocked();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return isActive();
    }

    public void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isVector() {
        return false;
    }

    public boolean needsLoading() {
        // Only installed packs are loaded.
        return isInstalled();
    }

    public void setProgress(int progress) {
        // Progress is stored in the received-bytes slot.
        setReceivedBytes(progress);
    }

    public boolean isRemoving() {
        return isUninstallInProgress();
    }

    public void setRemoving(boolean removing) {
        setUninstallInProgress(removing);
    }

    public void setUninstalling(boolean uninstalling) {
        setUninstallInProgress(uninstalling);
    }

    /** The files named by the pack's descriptor; no child packs. */
    public Object getContents() {
        // getInfo must return a PackDescriptor, or this throws ClassCastException. Null names give
        // an empty list.
        String[] names = ((PackDescriptor) getInfo()).names;
        return new PackContents(names != null ? names : new String[0], new int[0]);
    }
}
