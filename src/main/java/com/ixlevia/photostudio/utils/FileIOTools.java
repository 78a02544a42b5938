package com.ixlevia.photostudio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.PhotoPath;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers: the app's data dir, pack dirs, saving pictures (registered with the media store)
 * and working copies.
 */
public final class FileIOTools {
    /**
     * Prefix of the working copies save2TempFile writes; they are removed on every start.
     */
    private static final String TEMP_PREFIX = "ps_";

    private FileIOTools() {
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Creates the pack's folder under dataDir and returns its path, ending with a separator.
     */
    public static String createDirectoryForPack(String dataDir, String packName) {
        File dir = new File(dataDir, packName);
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Device and storage details appended to error reports.
     */
    public static String getExtraInfo(Context context) {
        File dataDir = context.getFilesDir();
        // Locale.US keeps the digits ASCII whatever the device language. Free space is in KB:
        // 5,242,880 bytes give 5120.
        return String.format(Locale.US, " Device: %s %s, API %d, free space: %d KB.",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, dataDir.getUsableSpace() / 1024);
    }

    public static void removeDataDirPsFiles(Context context) {
        removePsFiles(context.getFilesDir());
    }

    public static void removeCacheDirPsFiles(Context context) {
        removePsFiles(context.getCacheDir());
    }

    private static void removePsFiles(File dir) {
        // listFiles returns null when the folder is missing or unreadable; there is then nothing
        // to remove.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files with the prefix go; subfolders and other files stay, and a failed
            // delete is retried on the next start.
            if (file.isFile() && file.getName().startsWith(TEMP_PREFIX)) {
                file.delete();
            }
        }
    }

    /**
     * The folder pictures are saved to: the SAVE_FILE_PATH setting, else the app's folder in
     * the pictures directory.
     */
    private static File getSaveDir() {
        String path = AppContext.getSettings().getString("SAVE_FILE_PATH");
        // An empty or unset setting falls back to the default folder.
        if (!TextUtils.isEmpty(path)) {
            return new File(path);
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                AppContext.getAppName());
    }

    /**
     * Writes the picture as a JPEG (quality from OUTPUT_QUALITY) into the save folder and adds
     * it to the media store.
     */
    public static PhotoPath save2file(Context context, Bitmap bitmap, Object unused) throws IOException {
        File dir = getSaveDir();
        // An existing folder is used as is; the save fails only when the folder can neither be
        // found nor created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        long now = System.currentTimeMillis();
        File file = new File(dir, AppContext.getFilePrefix() + now + ".jpg");
        int[] qualities = AppConstants.JPEG_QUALITIES;
        // The setting is an index into JPEG_QUALITIES, clamped to its range: with 3 entries, -1
        // picks entry 0 and 7 picks entry 2.
        int quality = qualities[Math.max(0, Math.min(qualities.length - 1, AppContext.getSettings().getInt("OUTPUT_QUALITY")))];
        writeJpeg(bitmap, file, quality);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN is in milliseconds, DATE_ADDED and DATE_MODIFIED in seconds, hence the
        // division by 1000.
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        // The pixels are written upright, so no rotation is recorded.
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception ignored) {
            // the file is saved even when the media store can't list it
        }
        // The path is always set; the uri is null when the insert throws or returns nothing.
        return PhotoPath.create(file.getAbsolutePath(), uri != null ? uri.toString() : null);
    }

    /**
     * Writes a working copy into the cache dir.
     */
    public static PhotoPath save2TempFile(Bitmap bitmap, Object unused) throws IOException {
        File file = new File(AppContext.getContext().getCacheDir(), TEMP_PREFIX + System.currentTimeMillis() + ".jpg");
        // Working copies always use quality 100 and ignore OUTPUT_QUALITY.
        writeJpeg(bitmap, file, 100);
        return PhotoPath.create(file.getAbsolutePath(), null);
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress reports failure by returning false, not by throwing; the IOException keeps
            // a partial file from being returned as saved.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            // The stream is closed even when compress fails or throws.
            close(out);
        }
    }

    /**
     * Deletes the picture's file and its media-store entry.
     */
    public static void removeFile(Context context, PhotoPath photoPath) {
        // Either part may be null; each is removed on its own, and failures are ignored.
        if (photoPath.getPath() != null) {
            new File(photoPath.getPath()).delete();
        }
        if (photoPath.getUri() != null) {
            try {
                context.getContentResolver().delete(Uri.parse(photoPath.getUri()), null, null);
            } catch (Exception ignored) {
            }
        }
    }
}
