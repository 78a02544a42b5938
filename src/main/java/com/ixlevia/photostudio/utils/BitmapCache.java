/*
 * Keeps static caches of bitmaps and drawables keyed by strings: "clone" for a reusable copy of
 * the session's original image, "corner_bitmap" for a drawn circle, "blurred_bitmap" for a small
 * blurred thumbnail, and "b" or "d" plus a resource id for decoded resources. One int buffer is
 * shared for pixel copies and grows but never shrinks. Callers choose caching by passing true to
 * getCachedBitmap or getDrawable; false decodes a fresh bitmap each time. None of the maps or the
 * buffer is synchronised.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixlevia.resources.R;
import com.ixlevia.pipcamera.filters.BlurTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapCache {

	/**
	 * Scratch array sized to the largest width*height requested so far; each cloneBitmap call
	 * overwrites its contents.
	 */
	private static int[] pixelBuffer;
	private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private static HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

	/**
	 * Returns the cached clone, rebuilding it from the session's original bitmap when it is
	 * missing or recycled; a recycled entry is removed first so cloneBitmap allocates a fresh one.
	 */
	public static Bitmap getCloneBitmap() {
		if (bitmapCache.containsKey("clone") && bitmapCache.get("clone").isRecycled()) {
		    bitmapCache.remove("clone");
		    return cloneBitmap(ImageSessionManager.getInstance().getSession().getOriginalBitmap());
		} else if (!bitmapCache.containsKey("clone")) {
		    return cloneBitmap(ImageSessionManager.getInstance().getSession().getOriginalBitmap());
		}
	    return bitmapCache.get("clone");
	}
	
	/**
	 * Draws a filled circle in the selection colour whose diameter is the corner button size, e.g.
	 * a 24 px size gives radius 12 centred at (12,12); it is rebuilt only when absent or recycled.
	 */
	public static Bitmap getCornerBitmap(Resources res) {
		Bitmap bitmap = bitmapCache.get("corner_bitmap");
		if (bitmap == null || bitmap.isRecycled()) {
			int size = res.getDimensionPixelSize(R.dimen.corner_button_size);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			p.setColor(res.getColor(R.color.selection_color));
			int radius = size / 2;
			canvas.drawCircle(radius, radius, radius, p);
			bitmapCache.put("corner_bitmap", bitmap);
		}
		
		return bitmap;
	}

	public static Bitmap getBitmap(Resources res, int resId) {
		return getCachedBitmap(res, resId, false);
	}

	/**
	 * Copies bitmap's pixels into the shared "clone" entry, reusing it when its size matches and
	 * it is not recycled, otherwise recycling it and allocating a new ARGB_8888 bitmap. The
	 * returned bitmap is the cache entry itself, so a later call overwrites it. Null input gives
	 * null and leaves the cache untouched.
	 */
	public static Bitmap cloneBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap clone;
		if (bitmapCache.containsKey("clone")) {
		    clone = bitmapCache.get("clone");
		    if (clone.getWidth() != bitmap.getWidth() || clone.getHeight() != bitmap.getHeight() || clone.isRecycled()) {
		        BitmapUtils.recycle(clone);
		        clone = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		        bitmapCache.put("clone", clone);
		    }
		} else {
		    clone = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		    bitmapCache.put("clone", clone);
		}
        // The buffer holds at least width*height ints, enough for one full row-major copy with the
        // stride equal to the width.
        int[] pixels = getPixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        clone.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return clone;
	}

	/**
	 * Gives null when the asset cannot be opened; FileIOTools closes the stream on every path.
	 */
	public static Drawable loadDrawableFromAssets(Context context, String strAssetName) {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(strAssetName);
			return Drawable.createFromStream(stream, null);
		} catch (IOException e) {
			return null;
		} finally {
			FileIOTools.close(stream);
		}
	}

	/**
	 * With returnOriginalDrawable false, decodes anew and wraps the result without caching; with
	 * true, keeps one BitmapDrawable per resource under key "d"+id and returns that same instance
	 * later. A decode that throws yields null and nothing is cached.
	 */
	public static Drawable getDrawable(Resources res, int id, boolean returnOriginalDrawable) {
		// no caching
		if (!returnOriginalDrawable) {
			return new BitmapDrawable(res, decodeBitmap(res, id));
		}

		String key = "d" + id;
		if (drawableCache.containsKey(key)) {
			return drawableCache.get(key);
		} else {
			BitmapDrawable drawable = null;
			try {
				Bitmap bitmap = decodeBitmap(res, id);
				drawable = new BitmapDrawable(res, bitmap);
			} catch (Exception e) {
			}

			// add drawable
			if (drawable != null) {
				drawableCache.put(key, drawable);
			}

			return drawable;
		}
	}

	/**
	 * Builds a 200 px wide copy of originalBitmap that keeps its aspect ratio and blurs it with
	 * the largest radius in AppConstants.BLUR_RADII, only when no live cached copy exists or force
	 * is set. E.g. a 4000x3000 image gives ratio 0.75 and a 200x150 thumbnail.
	 */
	public static void updateBlurredBitmap(Bitmap originalBitmap, boolean force) {
		if (originalBitmap == null) {
			return;
		}

		Bitmap bitmap = bitmapCache.get("blurred_bitmap");
		if ((bitmap == null || bitmap.isRecycled()) || force) {
			int widthCanvas = 200;
			float ratio = originalBitmap.getHeight() / (float) originalBitmap.getWidth();
			int heightCanvas = (int) (ratio * widthCanvas);

			if (bitmap == null || bitmap.isRecycled() || force || (bitmap.getWidth() != widthCanvas || bitmap.getHeight() != heightCanvas)) {
				if (bitmap != null) {
					bitmap.recycle();
				}

				// Downscaling runs without filtering; the blur then works on pixels read out into
				// an int array and written back.
				bitmap = Bitmap.createScaledBitmap(originalBitmap, widthCanvas, heightCanvas, false);
				int[] pixels = BitmapUtils.getPixels(bitmap);
				float radius = AppConstants.BLUR_RADII[AppConstants.BLUR_RADII.length - 1];
				BlurTask blur = new BlurTask(pixels, null, bitmap.getWidth(), bitmap.getHeight(), radius);
				blur.run();
				BitmapUtils.setPixels(pixels, bitmap);

				bitmapCache.put("blurred_bitmap", bitmap);
			}
		}
	}

	/**
	 * Reallocates only when the current buffer is shorter than width*height, so a 100x100 request
	 * after a 200x200 one gets the 40000-int buffer back.
	 */
	public static int[] getPixelBuffer(int width, int height) {
		if (pixelBuffer == null || pixelBuffer.length < width * height) {
			pixelBuffer = new int[width * height];
		}

		return pixelBuffer;
	}

	public static Bitmap decodeBitmap(Resources res, int resId) {
		return BitmapFactory.decodeResource(res, resId);
	}

	/**
	 * The true branch caches under "b"+resId; a null decode result is stored too, and containsKey
	 * then keeps returning that null without another decode.
	 */
	public static Bitmap getCachedBitmap(Resources res, int resId, boolean returnOriginalBitmap) {
		if (returnOriginalBitmap) {
	        String key = "b" + resId;
	        Bitmap bitmap;
	        if (bitmapCache.containsKey(key)) {
	            bitmap = bitmapCache.get(key);
	        } else {
                bitmap = decodeBitmap(res, resId);
                bitmapCache.put(key, bitmap);
	        }
	        return bitmap;
		} else {
	        return decodeBitmap(res, resId);
		}
	}

	/**
	 * Removing the entry makes the next updateBlurredBitmap call rebuild the thumbnail.
	 */
	public static void recycleBlurredBitmap() {
		Bitmap bitmap = bitmapCache.remove("blurred_bitmap");
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Returns null before updateBlurredBitmap has run or after recycleBlurredBitmap.
	 */
	public static Bitmap getBlurredBitmap() {
		return bitmapCache.get("blurred_bitmap");
	}

}
