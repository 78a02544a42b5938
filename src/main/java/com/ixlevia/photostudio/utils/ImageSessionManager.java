package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.DimensionsCallback;

/**
 * Holds the one photo being edited. A new photo starts with an empty operations queue.
 */
public class ImageSessionManager {
    private static final ImageSessionManager INSTANCE = new ImageSessionManager();

    /**
     * Volatile so a photo set on one thread is seen by the others without locking.
     */
    private volatile DimensionsCallback photo;

    public static ImageSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * With load set, the photo's bitmap is decoded before it is returned.
     */
    public DimensionsCallback getPhoto(boolean load) {
        // Read once into a local so a concurrent setPhoto can't make the null check and the return
        // see different photos.
        DimensionsCallback current = photo;
        if (load && current != null) {
            current.getBitmap();
        }
        return current;
    }

    public DimensionsCallback getPhoto() {
        return getPhoto(false);
    }

    public DimensionsCallback getCurrentPhoto() {
        return getPhoto(false);
    }

    public DimensionsCallback getDimensions(boolean load) {
        return getPhoto(load);
    }

    public DimensionsCallback getSession() {
        return getPhoto(false);
    }

    /**
     * Decodes the photo's bitmap afresh and returns the photo.
     */
    public DimensionsCallback loadPhoto() {
        DimensionsCallback current = photo;
        if (current != null) {
            current.reload();
        }
        return current;
    }

    public void setPhoto(DimensionsCallback photo) {
        this.photo = photo;
        // The queue is cleared on every call, even when the same photo is set again.
        AppContext.getOperationsManager().clear();
    }

    public void setSession(DimensionsCallback photo) {
        setPhoto(photo);
    }
}
