/*
 * Renders square clipart icons into bitmaps and keeps them, through a singleton that getInstance
 * builds on first use. In colored sticker mode the constructor prebuilds SvgCookies per index, and
 * renderSticker uses them for vector packs. renderSticker picks a drawing path from FrameManager
 * data. IconRenderTask draws into a fresh RGB_565 bitmap, stores it on the clipart and in
 * bitmapCache, then applies it to the view. A failed render is signalled only by a recycled
 * bitmap.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.overlay.SvgDrawer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ClipartCache extends IconCache {
	
	private static ClipartCache instance;

	private int clipartColor;
	private int backgroundColor;
	/**
	 * Filled only by the constructor in colored mode, so getCookies returns null for any index not
	 * prebuilt there.
	 */
	private Map<Integer, SvgCookies> cookiesCache;

	private ClipartCache() {
		instance = this;
		iconSize = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.cliparts_icon_size);
		bitmapCache = new Hashtable<>();

		clipartColor = resources.getColor(R.color.clipart_color);
		backgroundColor = resources.getColor(R.color.clipart_background_color);
		cookiesCache = new HashMap<>();

		boolean stickersAreColored = AppContext.getSettings().getBoolean("DEFAULT_STICKERS_ARE_COLORED");

		if (stickersAreColored) {
			for (int i = 0; i < FrameManager.getInstance().getClipartCount(); i++) {
				if (FrameManager.isPackRecolorable(i)) {
					continue;
				}
				// Each value below is unboxed to int, so the map must hold BORDER_SIZE,
				// BORDER_COLOR, STICKER_BACKGROND_COLOR and STICKER_GLOW_SIZE_PROGRESS, or
				// NullPointerException is thrown.
				Map<String, Integer> params = AppContext.getStickerManager().getStickerParams(backgroundColor);
				SvgCookies cookies = new SvgCookies(i);
				int borderSize = params.get("BORDER_SIZE");
				int borderColor = params.get("BORDER_COLOR");
				int backgroundColor = params.get("STICKER_BACKGROND_COLOR");
				// Percentage to fraction, for example 40 gives 0.4f.
				float glowSize = params.get("STICKER_GLOW_SIZE_PROGRESS") / 100f;
				if (params.containsKey("STICKER_GLOW_COLOR")) {
					Integer glowColor = params.get("STICKER_GLOW_COLOR");
					Integer glowAlpha = params.get("STICKER_GLOW_ALPHA");
					cookies.setGlowColor(glowColor);
					cookies.setGlowAlpha(glowAlpha);
				}

				cookies.setBorder(borderColor, borderSize);
				cookies.setColors(Color.BLACK, backgroundColor);
				cookies.setGlowSize(glowSize);
				// Half scale, centered: each offset becomes (1 - 0.5) / 2 = 0.25.
				cookies.setX(0.5f);
				cookies.setY(0.5f);
				cookies.setLeftOffset((1 - cookies.getX()) / 2);
				cookies.setTopOffset((1 - cookies.getY()) / 2);

				cookiesCache.put(i, cookies);
			}
		}
	}

	public static ClipartCache getInstance() {
		if (instance == null) {
			instance = new ClipartCache();
		}
		return instance;
	}

	@Override
	protected Miniature getMiniature(final int index) {
		return FrameManager.getInstance().getClipart(index);
	}

	/**
	 * The id must be registered in FrameManager. A load failure recycles bmp instead of throwing,
	 * and callers detect it with isRecycled.
	 */
	public void renderSticker(Bitmap bmp, int id, int backgroundColor, final Paint paint) {

		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(backgroundColor);
		Clipart clipart = FrameManager.getInstance().getClipart(id);

		SvgCookies cookies = new SvgCookies(id);
		cookies.setColors(Color.BLACK, clipartColor);

		if (clipart.isPngFormat()) {
			cookies.setFilePath(clipart.getFilePath());
			cookies.setResId(clipart.getVariant());

			try {
				SvgDrawer.drawSvg(AppContext.getContext(), canvas, cookies, true);
			} catch (Exception e) {
				if (AppConstants.DEBUG_MODE) {
					System.out.println("::::Error: " + e);
				}
				BitmapUtils.recycle(bmp);
			}
		} else if (FrameManager.isVectorPack(id)) {
			SvgCookies newCookies = cookiesCache.get(id);
			if (newCookies != null) {
				// Cached scale and 0.25 offsets are replaced, so the drawing fills the whole
				// bitmap.
				cookies.copyFrom(newCookies);
				cookies.setX(0f);
				cookies.setY(0f);
				cookies.setLeftOffset(0f);
				cookies.setTopOffset(0f);
			} else {
				// Without cached cookies, recolorable packs get a fixed fill and other packs the
				// configured clipart color.
				cookies.setColors(Color.BLACK, FrameManager.isPackRecolorable(id) ? 0xFFFDECDF : clipartColor);
			}

			SvgDrawer.drawSvgResource(AppContext.getContext(), canvas, clipart.getVariant(), cookies);
		} else {
			try {
				SvgDrawer.drawSvgFile(AppContext.getContext(), canvas, clipart.getFilePath(), cookies);
			} catch (Exception e) {
				BitmapUtils.recycle(bmp);
			}
		}
	}

	public SvgCookies getCookies(int clipartId) {
		return cookiesCache.get(clipartId);
	}

	@Override
	protected Runnable createIconTask(ImageView imageView, int position) {
		return new IconRenderTask(imageView, position);
	}

	@Override
	public void reset() {
		super.reset();
		taskQueue = createTaskQueue();
	}

	public int getIconSize() {
		return iconSize;
	}

	private class IconRenderTask implements Runnable {
		/**
		 * Weak, so a queued task does not keep a discarded view alive, and applyIcon may then
		 * receive null.
		 */
		WeakReference<ImageView> viewRef;
		/**
		 * The view's id doubles as the clipart id that is rendered and cached.
		 */
		int viewId;
		int position;

		IconRenderTask(ImageView imageView, int position) {
			viewId = imageView.getId();
			this.position = position;
			viewRef = new WeakReference<>(imageView);
		}

		@Override
		public void run() {
			// Thread.interrupted also clears the flag; an interrupted task does no work.
			if (Thread.interrupted()) {
				return;
			}
			try {
				ImageView imageView = viewRef.get();
				Bitmap bmp = BitmapUtils.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
				renderSticker(bmp, viewId, backgroundColor, paint);
				// A clipart whose file failed to load leaves bmp recycled: nothing is cached.
				if (bmp.isRecycled()) {
					return;
				}
				FrameManager.getInstance().getClipart(viewId).cacheBitmap(bmp);
				bitmapCache.put(viewId, bmp);
				applyIcon(imageView, viewId, position);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, including the recycled-bitmap return and
				// exceptions, so the id always leaves pendingTasks.
				if (viewRef != null) {
					viewRef.clear();
					viewRef = null;
				}
				pendingTasks.remove(Integer.valueOf(viewId));
			}
		}
	}
}
