/*
 * Renders effect thumbnails on one lazily created worker thread and hands each finished bitmap
 * back to the main thread, where it is stored in PreviewCache and the listener is told which
 * position to rebind. A set of pending effect ids stops an effect from being queued twice while
 * its render is still running. All state changes happen under the instance lock, and the
 * main-thread step checks the pending set. Work still in flight when reset runs therefore lands
 * after its id is gone and is dropped rather than cached.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.pipcamera.data.EffectCache;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera_ce.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders effect thumbnails (the effect's layers drawn with their blend modes) off the UI
 * thread. loadPreview reads the effect id from the view's id; once a thumbnail is ready the
 * listener gets the position it was asked for, and binding that position again shows it.
 */
public class PreviewLoader {
    public interface Listener {
        void onPreviewReady(int position);
    }

    private static final PreviewLoader INSTANCE = new PreviewLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Effect ids queued or being rendered. A second request for the same id is ignored, so only
     * the position of the first request is reported.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * Null until the first loadPreview or start call and again after reset. A single thread
     * renders the thumbnails one at a time in request order.
     */
    private ExecutorService executor;
    private Listener listener;

    public static PreviewLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Drops the queued work and the listener.
     */
    public synchronized void reset() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        pending.clear();
        listener = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void loadPreview(ImageView imageView, final int position) {
        // The caller must have set the ImageView's id to the effect id before binding, because
        // that id is the only key used for the cache and the render.
        final int effectId = imageView.getId();
        Bitmap bitmap = PreviewCache.getInstance().get(effectId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Recreates the worker after reset, so loading can resume without an explicit start call.
        start();
        // add returns false when the id is already pending, in which case the running render will
        // trigger the rebind.
        if (!pending.add(effectId)) {
            return;
        }
        // Resources are read here on the calling thread, and only the pixel size is passed to the
        // worker.
        final int size = imageView.getResources().getDimensionPixelSize(R.dimen.effect_item_size);
        executor.execute(() -> {
            Bitmap preview = null;
            try {
                preview = loadOrRender(effectId, size);
            } catch (Exception | OutOfMemoryError ignored) {
                // the item stays without a preview
            }
            // Copied into an effectively final variable so the posted lambda can capture the
            // result, which is null on failure.
            final Bitmap result = preview;
            // Cache writes and listener calls run on the main thread, where the adapter can safely
            // rebind the position.
            mainHandler.post(() -> onRendered(effectId, position, result));
        });
    }

    private synchronized void onRendered(int effectId, int position, Bitmap preview) {
        // pending.remove runs first, so a failed render, whose preview is null, still clears the
        // id and a later bind of that item retries. A result for an id already cleared by reset is
        // discarded.
        if (!pending.remove(effectId) || preview == null) {
            return;
        }
        PreviewCache.getInstance().put(effectId, preview);
        if (listener != null) {
            listener.onPreviewReady(position);
        }
    }

    /**
     * A thumbnail stored earlier by the effect's cache entry is reused. Otherwise every layer is
     * drawn into a size by size square and the result is saved back, so the next call takes the
     * stored branch. The method returns null for an effect with no layers.
     */
    private static Bitmap loadOrRender(int effectId, int size) {
        EffectCache cache = EffectRegistry.getInstance().getEffect(effectId);
        if (cache != null && cache.isCached()) {
            Bitmap cached = cache.loadBitmap();
            if (cached != null) {
                return cached;
            }
        }
        PipEffect effect = PipEffect.create(effectId);
        // An effect with no layers yields null, which onRendered drops without caching.
        if (effect.getLayerCount() == 0) {
            return null;
        }
        Context context = AppContext.getContext();
        Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        // Bitmap filtering smooths the downscaling of each full-size layer into the thumbnail
        // square.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, size, size);
        for (int i = 0; i < effect.getLayerCount(); i++) {
            // A layer with a file path is decoded from disk; otherwise it comes from the app's
            // resources. A layer that fails to decode is skipped, and the remaining layers are
            // still drawn.
            Bitmap layer = effect.getLayerPath(i) != null ? BitmapFactory.decodeFile(effect.getLayerPath(i))
                    : BitmapFactory.decodeResource(context.getResources(), effect.getLayerResId(i));
            if (layer == null) {
                continue;
            }
            int mode = effect.getLayerBlendMode(i);
            // The stored mode is an ordinal of PorterDuff.Mode, and a negative value clears the
            // xfermode so the layer is drawn normally over the layers below. An ordinal beyond the
            // enum throws, and the worker's catch then leaves the item without a preview.
            paint.setXfermode(mode >= 0 ? new PorterDuffXfermode(PorterDuff.Mode.values()[mode]) : null);
            // A null source rectangle scales the whole layer into the square.
            canvas.drawBitmap(layer, null, dst, paint);
            // Each decoded layer is recycled as soon as it is drawn, so only one full-size layer
            // is held at a time.
            layer.recycle();
        }
        // Effects without a registry entry are rendered each time they miss the memory cache,
        // because there is nowhere to save them.
        if (cache != null) {
            cache.saveBitmap(preview);
        }
        return preview;
    }
}
