/*
 * Describes the photo being edited. The constructor decodes only the bounds, which fixes the
 * source size and EXIF orientation. srcWidth and srcHeight stay fixed and drive decoding. width
 * and height start equal to them and are then overwritten by tasks, such as resize or rotate, to
 * track the processed size. decodeBitmap produces a full bitmap at any size; reload and getBitmap
 * keep a cached screen-sized preview.
 */
package com.ixlevia.photostudio.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PathResolver;
import com.ixlevia.pipcamera.helpers.BitmapLoader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * The photo of an editing session: its source (file path and/or content uri), the full size it
 * is processed at, a screen-sized bitmap of it and the operations to run on it.
 */
public class DimensionsCallback {
    /**
     * When path is non-null it is always used, and uri serves only when path is null.
     */
    private final String path;
    private final String uri;
    private final ContentResolver resolver;
    private final int srcWidth;
    private final int srcHeight;
    private int width;
    private int height;
    private int orientation;
    /**
     * Fixed at construction: resetOrientation changes orientation but not degrees, so reload still
     * rotates by this value.
     */
    private final int degrees;
    private Bitmap bitmap;
    private List<Operation> operations = new Vector<>();

    private DimensionsCallback(String path, String uri, ContentResolver resolver) {
        this.path = path;
        this.uri = uri;
        this.resolver = resolver;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeStream returns no bitmap even on success, so only the
        // fields it fills in options are used.
        decode(options);
        width = srcWidth = options.outWidth;
        height = srcHeight = options.outHeight;
        // A content uri is resolved to a file path so EXIF can be read; if none is found, the
        // orientation is 0 and nothing is rotated.
        String filePath = path != null ? path : PathResolver.getPath(AppContext.getContext(), Uri.parse(uri));
        orientation = filePath != null ? BitmapLoader.readExifOrientation(filePath) : 0;
        degrees = BitmapLoader.exifToDegrees(orientation);
    }

    public static DimensionsCallback create(String path, String uri, ContentResolver resolver) {
        return new DimensionsCallback(path, uri, resolver);
    }

    public static DimensionsCallback fromUri(String path, String uri, ContentResolver resolver) {
        return create(path, uri, resolver);
    }

    private Bitmap decode(BitmapFactory.Options options) {
        InputStream is = null;
        // Any exception, such as a missing file or an unreadable uri, makes decode return null.
        // The stream is handed to close in finally whether or not it was opened.
        try {
            is = path != null ? new FileInputStream(path) : resolver.openInputStream(Uri.parse(uri));
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            FileIOTools.close(is);
        }
    }

    /**
     * Decodes the source at w x h (subsampled first, then scaled).
     */
    public Bitmap decodeBitmap(int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while the next halving still meets both targets, so the decode
        // is never smaller than w x h. Example: 4000x3000 to 1000x750 stops at 4, which gives
        // exactly 1000x750 and needs no scaling.
        while (srcWidth / (options.inSampleSize * 2) >= w && srcHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        Bitmap bmp = decode(options);
        if (bmp == null) {
            // ResizeAlgorithm catches this and passes it to onError.
            throw new IllegalStateException("Can't decode " + path + " " + uri);
        }
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
            // createScaledBitmap can return its input, so the source is recycled only if a new
            // bitmap was made.
            if (scaled != bmp) {
                bmp.recycle();
            }
            bmp = scaled;
        }
        return bmp;
    }

    /**
     * Decodes a fresh screen-sized bitmap of the photo, turned upright by its EXIF orientation
     * (OperationProcessor drops the rotation when it falls back to this bitmap).
     */
    public void reload() {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        // The scale is capped at 1, so the preview is never enlarged. Example: screen side 2400
        // and source 4000x3000 give 0.6, a 2400x1800 decode, which becomes 1800x2400 after a 90°
        // turn.
        float scale = Math.min(1f, maxSide / (float) Math.max(srcWidth, srcHeight));
        // Math.max(1, ...) keeps a tiny photo from rounding down to a zero size.
        bitmap = BitmapLoader.rotateBitmap(decodeBitmap(Math.max(1, Math.round(srcWidth * scale)),
                Math.max(1, Math.round(srcHeight * scale))), degrees);
    }

    /**
     * The screen-sized bitmap; decoded again when missing or recycled.
     */
    public Bitmap getBitmap() {
        // If a caller recycles the bitmap, the next call decodes it again.
        if (bitmap == null || bitmap.isRecycled()) {
            reload();
        }
        return bitmap;
    }

    public Bitmap getOriginalBitmap() {
        return getBitmap();
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public String getUriString() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxWidth() {
        return width;
    }

    public int getMaxHeight() {
        return height;
    }

    public void setMaxWidth(int width) {
        // The max setters write the same fields as setWidth and setHeight.
        this.width = width;
    }

    public void setMaxHeight(int height) {
        this.height = height;
    }

    public List<Operation> getOperations() {
        // The live list is returned, so changes made by callers affect this photo.
        return operations;
    }

    public void setOperations(Vector<Operation> operations) {
        // This replaces the list object itself; a list fetched earlier no longer belongs to the
        // photo.
        this.operations = operations;
    }

    /**
     * EXIF orientation code (3, 6, 8 need rotating).
     */
    public int getOrientation() {
        return orientation;
    }

    public void resetOrientation() {
        orientation = 0;
    }
}
