package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.Miniature;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail cache by id: a subclass supplies the item and the task that renders its icon; the
 * tasks run on taskQueue, put the bitmap in bitmapCache, hand it to applyIcon and drop their id
 * from pendingTasks.
 */
public abstract class IconCache {
	protected int iconSize;
	/**
	 * Hashtable, because the tasks write on the queue thread while applyIcon's runnable reads on
	 * the view's thread; it rejects null keys and values.
	 */
	protected Map<Integer, Bitmap> bitmapCache = new Hashtable<>();
	protected Resources resources;
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected ExecutorService taskQueue;
	/**
	 * A synchronized list, shared by the tasks and the callers that queue them.
	 */
	protected List<Integer> pendingTasks = new Vector<>();

	protected IconCache() {
		resources = AppContext.getContext().getResources();
		iconSize = AppContext.getMiniatureSize();
		taskQueue = createTaskQueue();
	}

	protected abstract Miniature getMiniature(int id);

	protected abstract Runnable createIconTask(ImageView view, int position);

	protected ExecutorService createTaskQueue() {
		// One worker thread, so icons are rendered one at a time in the order they were queued;
		// subclasses may override this.
		return Executors.newSingleThreadExecutor();
	}

	/**
	 * Shows the cached icon of the id on the view, on the view's thread, if the view still shows
	 * that id; a null view is skipped.
	 */
	protected void applyIcon(final ImageView view, final int id, int position) {
		if (view == null) {
			return;
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = bitmapCache.get(id);
				// The view may be showing another item by the time this runs; the id check drops a
				// stale icon.
				if (view.getId() == id && bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Stops the queued tasks and empties the caches.
	 */
	public void reset() {
		// After shutdownNow the executor rejects new tasks with RejectedExecutionException.
		taskQueue.shutdownNow();
		pendingTasks.clear();
		bitmapCache.clear();
	}
}
