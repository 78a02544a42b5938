/*
 * Loads, on a background thread, the MediaStore images whose file path matches a fixed folder and
 * file-name pattern, newest by date taken first, as MediaStoreData records. The last list is
 * cached and redelivered when the loader starts again. One content observer watches the image and
 * video tables and forces a reload while started, or marks the change for the next start.
 * onStartLoading registers it, onStopLoading cancels a running load, and onReset and onAbandon
 * unregister it, with onReset also dropping the cache.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlevia.pipcamera.data.MediaStoreData;

import java.util.ArrayList;
import java.util.List;

public class ImageListLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    /**
     * Columns read by queryImages; each except the MIME type must be present or
     * getColumnIndexOrThrow throws.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
    };

    private List<MediaStoreData> images;
    /**
     * Keeps repeated starts from registering the observer twice.
     */
    private boolean observing = false;
    private final Loader.ForceLoadContentObserver observer;

    public ImageListLoader(Context context) {
        super(context);
        observer = new ForceLoadContentObserver();
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        return loadImages();
    }

    public List<MediaStoreData> loadImages() {
        return queryPipCameraImages();
    }

    /**
     * Results arriving after a reset or while stopped are dropped and not cached.
     */
    public void deliverImages(List<MediaStoreData> images) {
        if (!isReset() && isStarted()) {
            this.images = images;
            super.deliverResult(images);
        }
    }

    private List<MediaStoreData> queryImages(Uri baseUri, String[] projection, String selection, String[] selectionArgs,
                                             String sortOrder, String idColumn, String dateTakenColumn,
                                             String dateModifiedColumn, String mimeTypeColumn, String orientationColumn) {
        List<MediaStoreData> result = new ArrayList<>();
        // " DESC" is appended here, so callers pass a bare column name and always get descending
        // order.
        Cursor cursor = getContext().getContentResolver().query(baseUri, projection, selection, selectionArgs,
                sortOrder + " DESC");
        try {
            // A null cursor gives an empty list rather than an error.
            if (cursor == null) {
                return result;
            }

            int idColumnIndex = cursor.getColumnIndexOrThrow(idColumn);
            int dateTakenColumnIndex = cursor.getColumnIndexOrThrow(dateTakenColumn);
            int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow(dateModifiedColumn);
            int mimeTypeColumnIndex = cursor.getColumnIndex(mimeTypeColumn);
            int orientationColumnIndex = cursor.getColumnIndexOrThrow(orientationColumn);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumnIndex);
                // Each item's content URI is the base URI followed by its row id, e.g. "/42" for
                // id 42.
                Uri contentUri = Uri.withAppendedPath(baseUri, Long.toString(id));
                long dateTaken = cursor.getLong(dateTakenColumnIndex);
                String mimeType = cursor.getString(mimeTypeColumnIndex);
                MediaStoreData data = new MediaStoreData(id, contentUri, mimeType,
                        dateTaken, cursor.getLong(dateModifiedColumnIndex),
                        cursor.getInt(orientationColumnIndex));
                result.add(data);
            }

        } finally {
            // The cursor is closed even when a column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private List<MediaStoreData> queryPipCameraImages() {
        // The pattern goes in as a selection argument; each % matches any run of characters, so a
        // path ending ".../PIPCamera/pipcamera_5.jpg" matches, while a name with no dot after the
        // prefix does not.
        String selection = MediaStore.Images.Media.DATA + " LIKE ?";
        String[] selectionArguments = new String[]{"%PIPCamera/pipcamera_%.%"};

        return queryImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArguments,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION);
    }

    /**
     * The same observer is registered for both tables, with notifyForDescendants false.
     */
    private void registerObservers() {
        if (!observing) {
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    false, observer);
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    false, observer);
            observing = true;
        }
    }

    private void unregisterObservers() {
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Routes framework results through deliverImages so background loads are cached too.
     */
    @Override
    public void deliverResult(List<MediaStoreData> images) {
        deliverImages(images);
    }

    @Override
    protected void onStartLoading() {
        if (this.images != null) {
            deliverImages(this.images);
        }

        // takeContentChanged reports and clears a change seen while stopped, so either a change or
        // a missing cache starts a new query after the cached list is shown.
        if (takeContentChanged() || images == null) {
            forceLoad();
        }
        registerObservers();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cache is cleared.
        onStopLoading();
        images = null;

        // Unregister the observers if needed.
        unregisterObservers();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterObservers();
    }
}
