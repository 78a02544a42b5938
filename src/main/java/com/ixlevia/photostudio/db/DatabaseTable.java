package com.ixlevia.photostudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * A table of items in the app's database; open must run before the other members.
 */
public abstract class DatabaseTable<T> {
    protected SQLiteDatabase db;

    public abstract void open(Context context);

    public abstract Vector<T> readAll();

    public abstract void save(T item);

    public abstract Cursor queryById(int id);

    /**
     * True when queryById finds at least one row; the cursor is closed even if moveToFirst throws.
     */
    public boolean exists(int id) {
        Cursor cursor = queryById(id);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
