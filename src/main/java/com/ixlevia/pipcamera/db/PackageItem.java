/*
 * Describes one downloadable pack, keeping every mutable attribute in a single Hashtable keyed by
 * the constants below rather than in separate fields. The constructor seeds each key, so the
 * unboxing getters never meet a missing entry. getPackageInfo parses the pack descriptor on first
 * use, caches it and overwrites the stored size with the descriptor's size. getProgress derives a
 * percentage from the received bytes, which getType returns, and that size.
 */
package com.ixlevia.pipcamera.db;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;
import com.ixlevia.pipcamera.helpers.PackDescriptorParser;

import java.util.Hashtable;

/**
 * One pack item
 */
public class PackageItem extends ContentPack {

    /**
     * Hashtable rejects null values, so the constructor and setPackagePath throw
     * NullPointerException when given a null URL, SKU or path.
     */
    private Hashtable<String, Object> values;

    private final String KEY_ID = "ID";
    private final String KEY_URL = "URL";
    private final String KEY_SIZE = "SIZE";
    private final String KEY_INSTALLED = "INSTALLED";
    private final String KEY_LOCKED = "LOCKED";
    private final String KEY_SKU = "SKU";
    private final String KEY_RECEIVED_BYTES = "RECEIVED_BYTES";
    private final String KEY_UNINSTALL_IN_PROGRESS = "UNINSTALL_IN_PROGRESS";
    private final String KEY_WAS_INSTALLED = "WAS_INSTALLED";
    private final String KEY_PACKAGE_PATH = "PACKAGE_PATH";
    /**
     * Null until getPackageInfo first runs; after that the same parsed descriptor is returned on
     * every call.
     */
    private PackDescriptor packageInfo;

    @Override
    public void setReceivedBytes(int receivedBytes) {
        values.put(KEY_RECEIVED_BYTES, receivedBytes);
    }

    public void setPackagePath(String packagePath) {
        values.put(KEY_PACKAGE_PATH, packagePath);
    }

    @Override
    public void setInstalled(boolean installed) {
        values.put(KEY_INSTALLED, installed);
    }

    @Override
    public int getType() {
        // Returns the stored received-byte count, which PackageTable writes to the RECEIVED_BYTES
        // column; the containsKey check yields 0 if the entry were ever absent.
        return values.containsKey(KEY_RECEIVED_BYTES) ? ((Integer) values.get(KEY_RECEIVED_BYTES)) : 0;
    }

    public void setSize(int size) {
        values.put(KEY_SIZE, size);
    }

    @Override
    public void setUninstallInProgress(boolean uninstallInProgress) {
        values.put(KEY_UNINSTALL_IN_PROGRESS, uninstallInProgress);
    }

    @Override
    public String getName() {
        return (String) values.get(KEY_SKU);
    }

    @Override
    public void setLocked(boolean locked) {
        this.values.put(KEY_LOCKED, locked);
    }

    @Override
    public String getCookie() {
        // Looks the cookie up in the pack registry by the numeric ID that getVersion returns, not
        // by SKU.
        return AppContext.getPackRegistry().getPackageCookie(getVersion());
    }

    @Override
    public String getUrl() {
        return (String) values.get(KEY_URL);
    }

    /**
     * Every pack starts locked, not installed, with nothing received and an empty package path;
     * callers change these through the setters.
     */
    public PackageItem(int id, String url, String sku, int size) {
        values = new Hashtable<>();
        values.put(KEY_URL, url);
        values.put(KEY_SIZE, size);
        values.put(KEY_INSTALLED, false);
        values.put(KEY_LOCKED, true);
        values.put(KEY_SKU, sku);
        values.put(KEY_ID, id);
        values.put(KEY_RECEIVED_BYTES, 0);
        values.put(KEY_UNINSTALL_IN_PROGRESS, false);
        values.put(KEY_WAS_INSTALLED, false);
        values.put(KEY_PACKAGE_PATH, "");
    }

    @Override
    public int getVersion() {
        return ((Integer) values.get(KEY_ID)).intValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their SKUs match, whatever their IDs, URLs or install state.
        if (obj instanceof PackageItem) {
            PackageItem item = (PackageItem) obj;
            return this.getName().equals(item.getName());
        }

        return false;
    }

    @Override
    public boolean isInstalled() {
        return ((Boolean) values.get(KEY_INSTALLED)).booleanValue();
    }

    @Override
    public boolean isUninstallInProgress() {
        return ((Boolean) values.get(KEY_UNINSTALL_IN_PROGRESS)).booleanValue();
    }

    @Override
    public boolean isLocked() {
        return ((Boolean) values.get(KEY_LOCKED)).booleanValue();
    }

    @Override
    public Object getInfo() {
        return getPackageInfo();
    }

    public PackDescriptor getPackageInfo() {
        if (packageInfo == null) {
            // The size the descriptor reports replaces the size passed to the constructor, which
            // changes what getProgress divides by.
            packageInfo = new PackDescriptorParser().readPackDescriptor(this);
            setSize(packageInfo.size);
        }
        return packageInfo;
    }

    public int getSize() {
        return ((Integer) values.get(KEY_SIZE)).intValue();
    }

    @Override
    public int getProgress() {
        if (getSize() == 0) {
            return 0;
        }

        // Multiplies before dividing to keep integer precision, e.g. 512 of 2048 bytes gives 51200
        // / 2048 = 25; the product is a long, so large byte counts do not overflow.
        return (int) (getType() * 100L / getSize());
    }

    @Override
    public boolean isWasInstalled() {
        return ((Boolean) values.get(KEY_WAS_INSTALLED)).booleanValue();
    }

    public String getPackagePath() {
        return (String) values.get(KEY_PACKAGE_PATH);
    }
}
