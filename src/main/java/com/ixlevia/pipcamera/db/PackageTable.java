/*
 * Persists PackageItem objects in a private SQLite table, one row per pack ID. open must run
 * before any other call, as every query and write goes through the db handle it sets. save inserts
 * a new row, or hands over to updatePackage when the ID already exists. readAll rebuilds items
 * from the ID, the SKU, the install flag and an encoded lock state; the lock state is encoded and
 * decoded with the pack's SKU.
 */
package com.ixlevia.pipcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlevia.photostudio.billing.LockStateCodec;
import com.ixlevia.photostudio.db.DatabaseTable;
import com.ixlevia.pipcamera.core.App;

import java.util.Vector;

/**
 * Stores packs in the local database.
 */
public final class PackageTable extends DatabaseTable<PackageItem> {

    // opens the database and creates the packages table when missing
    @Override
    public void open(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the database file is private to the calling
        // application.
        db = context.openOrCreateDatabase("pipcamera-db", 0, null);
        // The table declares no primary key or unique constraint on ID, so the exists check in
        // save is what keeps IDs from repeating.
        db.execSQL("CREATE TABLE IF NOT EXISTS pipcamera_packages (ID INTEGER NOT NULL ," +
                "URL TEXT NOT NULL ," +
                "SKU TEXT NOT NULL ," +
                "LOCKED_STATE TEXT NOT NULL ," +
                "PACKAGE_PATH TEXT NOT NULL ," +
                "SIZE INTEGER NOT NULL ," +
                "RECEIVED_BYTES INTEGER NOT NULL ," +
                "IS_INSTALLED INTEGER NOT NULL );");
    }

    @Override
    public Vector<PackageItem> readAll() {
        Vector<PackageItem> vector = new Vector<>();
        Cursor cursor = queryAll();
        int idIndex = cursor.getColumnIndex("ID");
        if (cursor.moveToFirst()) {
            do {
                // Only ID, SKU, install flag and lock state come back from the row; URL, size,
                // received bytes and package path keep the constructor's empty or zero values.
                PackageItem item = new PackageItem(cursor.getInt(idIndex), "",
                        cursor.getString(cursor.getColumnIndex("SKU")), 0);
                item.setInstalled(cursor.getInt(cursor.getColumnIndex("IS_INSTALLED")) == 1);
                // Any decoded value other than "unlocked" marks the item locked, so a row whose
                // state decodes to "locked" or to anything unexpected stays locked.
                item.setLocked(!LockStateCodec.decode(App.getInstance(),
                        cursor.getString(cursor.getColumnIndex("LOCKED_STATE")),
                        item.getName()).equals("unlocked"));
                vector.addElement(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vector;
    }

    @Override
    public void save(PackageItem item) {
        try {
            int id = item.getVersion();
            // An existing ID is updated in place, so saving the same item twice leaves one row.
            if (!exists(id)) {

                ContentValues cv = new ContentValues();
                cv.put("ID", Integer.valueOf(id));
                cv.put("URL", item.getUrl());
                cv.put("SKU", item.getName());
                cv.put("LOCKED_STATE", LockStateCodec.encode(App.getInstance(),
                        item.isLocked() ? "locked" : "unlocked",
                        item.getName()));
                cv.put("PACKAGE_PATH", item.getPackagePath());
                cv.put("SIZE", Integer.valueOf(item.getSize()));
                cv.put("RECEIVED_BYTES", Integer.valueOf(item.getType()));
                cv.put("IS_INSTALLED", Integer.valueOf(item.isInstalled() ? 1 : 0));
                db.insert("pipcamera_packages", null, cv);
            } else {
                updatePackage(item);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Cursor queryById(int id) {
        String[] args = {String.valueOf(id)};
        return db.query("pipcamera_packages", null, "ID=?", args, null, null, null);
    }

    /**
     * Method queries all records from DB that holds packages.
     *
     * @return - a Cursor instance
     */
    public Cursor queryAll() {
        return db.query("pipcamera_packages", null, null, null, null, null, null);
    }

    public void updatePackage(PackageItem item) {
        // The lock state is encoded with the SKU, matching readAll, which decodes using the SKU
        // read from the same row.
        String lockedState = LockStateCodec.encode(App.getInstance(), item.isLocked() ? "locked" : "unlocked", item.getName());
        // values are bound, not concatenated, so quotes in them cannot break the statement
        db.execSQL("UPDATE pipcamera_packages SET URL = ?, SKU = ?, LOCKED_STATE = ?, SIZE = ?, "
                        + "PACKAGE_PATH = ?, RECEIVED_BYTES = ?, IS_INSTALLED = ?  WHERE ID = ?",
                new Object[]{String.valueOf(item.getUrl()), String.valueOf(item.getName()),
                        String.valueOf(lockedState), item.getSize(), String.valueOf(item.getPackagePath()),
                        item.getType(), item.isInstalled() ? 1 : 0, item.getVersion()});
    }
}
