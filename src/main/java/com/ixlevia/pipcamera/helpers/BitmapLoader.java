/*
 * Decodes images from a content uri, an app asset or a file path, and from app resources, sizing
 * them toward a target with a two-pass decode: a bounds-only pass feeds calculateInSampleSize,
 * then a real decode at that sample size is rescaled so its longer side matches the target.
 * decodeFromSource is the shared entry for every decode from a PhotoPath. Alongside it sit helpers
 * to read EXIF rotation, rotate or copy bitmaps, report image bounds, check that a uri decodes and
 * pull pixels. rotateBitmap and copyBitmapViaTempFile may recycle the bitmap they are given, so
 * callers should keep only the returned one.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PathResolver;
import com.ixlevia.pipcamera.core.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapLoader {
    /**
     * Converts exif orientation to degrees of rotation
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        // Undefined, normal and the mirrored or transposed orientations all fall through here, so
        // only the three pure rotations give a nonzero angle.
        return 0;
    }

    /**
     * Picks a decode sample size so the longer side lands near reqSize by taking the larger of the
     * two rounded side-to-reqSize ratios: for 4000x3000 and reqSize 1000 the ratios round to 4 and
     * 3, giving 4. Bounds left at 0 by an unread source, or at -1 after a failed bounds decode,
     * keep it at 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;


        if (height > reqSize || width > reqSize) {
            inSampleSize = Math.max(Math.round((float) height / reqSize), Math.round((float) width / reqSize));
        }
        return inSampleSize;
    }

    public static int getExifOrientation(PhotoPath photoPath) {
        String filePath = photoPath.getPath();
        if (TextUtils.isEmpty(filePath)) {
            // With no file path, the uri is resolved to one because ExifInterface is opened here
            // by path.
            filePath = PathResolver.getPath(App.getInstance(), Uri.parse(photoPath.getUri()));
        }
        // a uri whose provider names no file has no readable exif: no rotation
        if (filePath == null) {
            return 0;
        }

        return BitmapLoader.exifToDegrees(BitmapLoader.readExifOrientation(filePath));
    }

    /**
     * @param path Path to the image
     * @return Exif orientation of the image
     */
    public static int readExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable file reports 0, which exifToDegrees maps to no rotation, the same
            // result as a missing tag read as ORIENTATION_NORMAL.
            return 0;
        }
    }

    /**
     * Rotates the image from the specified degree
     * @param bmp The bitmap source representing the image
     * @param degrees The degree of rotation
     * @return A bitmap representing the rotated image
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        // Zero degrees returns the same bitmap untouched.
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            int x = bmp.getWidth() / 2;
            int y = bmp.getHeight() / 2;
            // Rotation is about the centre, and createBitmap sizes the result to the rotated
            // bounds, so 90 or 270 degrees swaps width and height.
            matrix.postRotate(degrees, x, y);

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            // The source is recycled only when a distinct bitmap came back, so callers must drop
            // their reference to bmp and use the return value.
            if (newBmp != null && newBmp != bmp) {
                bmp.recycle();
                bmp = newBmp;
            }
        }

        return bmp;
    }

    /**
     * Copies the pixels through a memory-mapped temp file, so the source can be recycled
     * before the copy is allocated.
     */
    public static Bitmap copyBitmapViaTempFile(Bitmap bmp, boolean mutable) {
        // Until the copy is built newBmp is the source itself, so any failure before that point
        // returns the source bitmap.
        Bitmap newBmp = bmp;
        RandomAccessFile mBitmapFile = null;
        FileChannel mBitmapChannel = null;
        File file = null;
        try {
            // a working copy of its own in the app's cache; the next start removes one left behind
            file = File.createTempFile("ps_", ".tmp", App.getInstance().getCacheDir());
            mBitmapFile = new RandomAccessFile(file, "rw");
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Bitmap.Config config = bmp.getConfig();
            mBitmapChannel = mBitmapFile.getChannel();

            // The mapping spans height times row bytes, the pixel data including any row padding,
            // and mapping past the end grows the file to fit.
            MappedByteBuffer buffer = mBitmapChannel.map(FileChannel.MapMode.READ_WRITE, 0, height * bmp.getRowBytes());
            bmp.copyPixelsToBuffer(buffer);

            // Only with mutable set is the source recycled here, freeing its pixels before the
            // copy is allocated; otherwise the caller's bitmap stays usable.
            if (mutable) {
                bmp.recycle();
                System.gc();
            }

            // A bitmap created from width, height and config is mutable, so the copy can be
            // edited.
            newBmp = Bitmap.createBitmap(width, height, config);
            // copyPixelsToBuffer advanced the buffer position, so it is rewound before the pixels
            // are read back.
            buffer.position(0);
            newBmp.copyPixelsFromBuffer(buffer);

            mBitmapChannel.close();
            mBitmapFile.close();
        } catch (Exception e) {
            // return whichever bitmap is available at this point
        } finally {
            FileIOTools.close(mBitmapChannel);
            FileIOTools.close(mBitmapFile);
            if (file != null) {
                // The temp file is deleted on success and failure alike.
                file.delete();
            }
        }
        return newBmp;
    }

    /**
     * Decodes from photoPath, or from resource resId when photoPath is null, sized so the longer
     * side equals targetSize; recycled, if given, is offered to the decoder as the bitmap to
     * reuse.
     */
    public static Bitmap decodeScaled(PhotoPath photoPath, int resId, int targetSize, Bitmap recycled) {
        Bitmap scaledBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Выясняем какого размера нужно взять изображение, чтобы до указанных размеров
        String photoPathSource = null;
        String photoUri = null;
        if (photoPath != null) {
            photoPathSource = photoPath.getPath();
            photoUri = photoPath.getUri();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels; with
            // no photoPath they stay 0, so a resource is decoded at sample size 1.
            decodeFromSource(photoPathSource, photoUri, options);
        }

        int inSampleSize = calculateInSampleSize(options, targetSize);
        // Fresh options turn inJustDecodeBounds off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;

        if (recycled != null) {
            options.inBitmap = recycled;
        }

        Bitmap bitmap;

        if (photoPath != null) {
            bitmap = decodeFromSource(photoPathSource, photoUri, options);
        } else {
            bitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resId, options);
        }

        if (bitmap != null) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The scale factor is longer side over target: a 1000x750 decode with targetSize 500
            // gives k 2 and 500x375, while a 200x100 one gives k 0.4 and 500x250, so small images
            // are enlarged.
            float k = Math.max(bmpWidth, bmpHeight);
            float maxSize = targetSize;
            k /= maxSize;
            // Dividing an int by a float in a compound assignment truncates the result back to
            // int.
            bmpWidth /= k;
            bmpHeight /= k;

            try {
                // When the size already matches, the decoded bitmap is returned as is, with no
                // extra copy.
                if (bitmap.getWidth() == bmpWidth && bitmap.getHeight() == bmpHeight) {
                    scaledBitmap = bitmap;
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, bmpWidth, bmpHeight, true);
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                // If scaling runs out of memory, the unscaled decode is returned instead of null.
                scaledBitmap = bitmap;
            }
        } else {
            scaledBitmap = null;
        }

        return scaledBitmap;
    }

    /**
     * The content uri is tried first and the path is used only if opening or decoding the uri
     * throws; a uri decode that merely returns null is returned as is, with no fallback.
     */
    public static Bitmap decodeFromSource(String path, String uri, BitmapFactory.Options options) {
        ContentResolver cr = App.getInstance().getContentResolver();

        if (!TextUtils.isEmpty(uri)) {
            InputStream is = null;
            try {
                is = cr.openInputStream(Uri.parse(uri));
                return BitmapFactory.decodeStream(is, null, options);
            } catch (Exception ignored) {
                // fall back to the path
            } finally {
                FileIOTools.close(is);
            }
        }

        if (path != null && path.contains("file:///android_asset/")) {
            InputStream istr = null;
            int index = path.indexOf("file:///android_asset/");
            int lastIndex = index + "file:///android_asset/".length();
            String fileStr = path.substring(lastIndex);
            try {
                istr = App.getInstance().getAssets().open(fileStr);
                return BitmapFactory.decodeStream(istr, null, options);
            } catch (IOException e) {
                // A failed asset open is only printed, after which decodeFile is tried with the
                // full path string.
                e.printStackTrace();
            } finally {
                FileIOTools.close(istr);
            }
        }
        // Plain file paths end here, as do uri failures whose path has no asset prefix.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns null when the asset cannot be opened; the stream is closed either way.
     */
    public static Drawable loadDrawableFromAssets(Context context, String imageFileName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(imageFileName);
            return Drawable.createFromStream(is, null);
        } catch (IOException e) {
            return null;
        } finally {
            FileIOTools.close(is);
        }
    }

    /**
     * Reads the image bounds from the photo path, or from the resource {@code textureId}
     * when no usable path is given.
     */
    public static Pair<Integer, Integer> getImageSize(PhotoPath photoPath, int textureId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // An empty PhotoPath counts as absent, so the resource's bounds are read instead.
        if (photoPath == null || photoPath.isEmpty()) {
            BitmapFactory.decodeResource(App.getInstance().getResources(), textureId, options);
        } else {
            decodeFromSource(photoPath.getPath(), photoPath.getUri(), options);
        }
        // Only bounds are decoded, so no pixel memory is allocated; a failed decode leaves -1 in
        // both values.
        return Pair.create(options.outWidth, options.outHeight);
    }

    public static boolean isValidImageUri(Uri uri) {
        ContentResolver cr = App.getInstance().getContentResolver();
        InputStream is = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = cr.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            // A stream that opens but does not decode as an image leaves the bounds non-positive,
            // giving false.
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        } finally {
            FileIOTools.close(is);
        }
    }

    /**
     * Returns ARGB ints row by row with stride equal to width, so pixel (x, y) sits at index y *
     * width + x.
     */
    public static int[] getBitmapPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return pixels;
    }

    /**
     * Same two-pass decode and rescale as decodeScaled, but photoPath must be non-null and no
     * bitmap is offered for reuse.
     */
    public static Bitmap decodeThumbnail(PhotoPath photoPath, int targetSize) {
        Bitmap scaledBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Выясняем какого размера нужно взять изображение, чтобы до указанных размеров
        String photoPathSource = photoPath.getPath();
        String photoUri = photoPath.getUri();
        decodeFromSource(photoPathSource, photoUri, options);

        int inSampleSize = calculateInSampleSize(options, targetSize);
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;


        Bitmap bitmap;
        // The source is opened a second time for the pixel decode, now at the computed sample
        // size.
        bitmap = decodeFromSource(photoPathSource, photoUri, options);

        if (bitmap != null) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            float k = Math.max(bmpWidth, bmpHeight);
            float maxSize = targetSize;
            k /= maxSize;
            bmpWidth /= k;
            bmpHeight /= k;

            try {
                if (bitmap.getWidth() == bmpWidth && bitmap.getHeight() == bmpHeight) {
                    scaledBitmap = bitmap;
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, bmpWidth, bmpHeight, true);
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                scaledBitmap = bitmap;
            }
        } else {
            scaledBitmap = null;
        }

        return scaledBitmap;
    }
}
