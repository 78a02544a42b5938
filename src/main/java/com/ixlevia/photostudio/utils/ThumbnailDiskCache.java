package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnail bitmaps kept as PNG files in one directory, oldest files dropped once the directory
 * holds more than maxBytes.
 */
public class ThumbnailDiskCache {
    private final File directory;
    private final int maxBytes;

    private ThumbnailDiskCache(File directory, int maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    public static File getDirectory(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * Null when the directory cannot be made.
     */
    public static ThumbnailDiskCache create(Context context, File directory, int maxBytes) {
        // An existing directory is used as it is.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return new ThumbnailDiskCache(directory, maxBytes);
    }

    /**
     * The flag is true at its one call site and its meaning is not known; it is not used.
     */
    public static ThumbnailDiskCache create(Context context, File directory, int maxBytes, boolean flag) {
        return create(context, directory, maxBytes);
    }

    private File file(String key) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "a/b:c" is stored as "a_b_c.png" and keys that differ only there share a file.
        return new File(directory, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
    }

    public synchronized Bitmap get(String key) {
        File f = file(key);
        // Null when there is no file or it cannot be decoded.
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public synchronized boolean contains(String key) {
        return file(key).isFile();
    }

    /**
     * Writes a copy; the caller's bitmap stays as it is.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write can leave a partial file, so the file is deleted.
            file(key).delete();
        } finally {
            FileIOTools.close(out);
        }
        trim();
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Deletes the least recently modified files until the total is at most maxBytes.
        while (total > maxBytes) {
            File oldest = null;
            for (File f : files) {
                // Files already deleted fail exists(), so each pass picks a file still present.
                if (f.exists() && (oldest == null || f.lastModified() < oldest.lastModified())) {
                    oldest = f;
                }
            }
            total -= oldest.length();
            oldest.delete();
        }
    }
}
