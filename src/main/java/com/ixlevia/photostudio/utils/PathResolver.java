package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Converts between file paths and the media store's content uris.
 */
public final class PathResolver {
    private PathResolver() {
    }

    /**
     * The file behind a file or media-store uri, or null when it is not known.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri carries the path itself, so no content-resolver query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // The DATA column of the media store holds the file path.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // An empty result or a failed query falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The media-store uri of the file; when the store does not list it, a file uri, or null with
     * fileOnlyIfListed set.
     */
    public static Uri toUri(Context context, String path, boolean fileOnlyIfListed) {
        if (path == null) {
            return null;
        }
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Looks the row up by its DATA path to get its media-store id.
            cursor = context.getContentResolver().query(base, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Builds the item uri by appending the found row id to the images base uri.
                return Uri.withAppendedPath(base, Long.toString(cursor.getLong(0)));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A file the store does not list gets a file uri, unless the caller wants listed files
        // only.
        return fileOnlyIfListed ? null : Uri.fromFile(new File(path));
    }
}
