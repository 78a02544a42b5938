package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextPath;
import com.larvalabs.svgandroid.SVGParser;

import java.lang.ref.WeakReference;

/**
 * Supplies thumbnails of text paths to IconCache. Each task either uses the path's own bitmap or
 * draws the path's SVG resource onto a square, miniature-sized bitmap filled with the background
 * colour. The task stores the bitmap in bitmapCache, passes it on through applyIcon, and clears
 * the id from pendingTasks. Calling reset clears the base cache and drops the shared instance, so
 * the next getInstance builds a new one and reads the colours again.
 */
public class TextPathBitmapCache extends IconCache {
    private static TextPathBitmapCache instance;

    /**
     * Both colours are read once, when the instance is created.
     */
    private int backgroundColor = ColorHelper.getColor(R.color.component_background);
    private int textColor = ColorHelper.getColor(R.color.bottom_menu_text);
    
    private TextPathBitmapCache() {
    }
    
    public static TextPathBitmapCache getInstance() {
        if (instance == null) {
            instance = new TextPathBitmapCache();
        }
        
        return instance;
    }

    @Override
    protected Miniature getMiniature(int textPathId) {
        return TextPathManager.getInstance().getTextPath(textPathId);
    }

    @Override
    protected Runnable createIconTask(ImageView view, int position) {
        return new BitmapLoaderTask(view, position);
    }

    /**
     * After this call, any holder of the old instance still points at the reset object; only
     * getInstance returns the new one.
     */
    @Override
    public void reset() {
        super.reset();
        instance = null;
    }

    /**
     * Holds the view only weakly, so a queued task does not keep a discarded view alive.
     */
    private class BitmapLoaderTask implements Runnable {
        int textPathId;
        int position;
        WeakReference<ImageView> viewRef;

        BitmapLoaderTask(ImageView view, int position) {
            this.viewRef = new WeakReference<ImageView>(view);
            // The text path id is read from the view's id, so the view must carry that id before
            // the task is created; position is only passed on to applyIcon.
            this.textPathId = view.getId();
            this.position = position;
        }

        @Override
        public void run() {
            try {
                TextPath textPath = TextPathManager.getInstance().getTextPath(textPathId);
                Bitmap bmp;
                if (textPath.hasBitmap()) {
                    bmp = textPath.getBitmap();
                }
                else {
                    final int miniatureSize = AppContext.getMiniatureSize();
                    bmp = BitmapUtils.createBitmap(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawColor(backgroundColor);
                    // If SVG rendering fails, the bitmap keeps only its background fill and is
                    // still cached and applied.
                    try {
                        canvas.drawPicture(SVGParser.getSVGFromResource(AppContext.getContext().getResources(),
                                textPath.getSvgResId()).a(textColor), new Rect(0, 0, miniatureSize, miniatureSize));
                    }
                    catch (Exception e) {
                        if (AppConstants.DEBUG_MODE) {
                            e.printStackTrace();
                        }
                    }
                }
                bitmapCache.put(textPathId, bmp);
        		// viewRef.get() may be null if the view was collected. applyIcon receives that
        		// null.
        		TextPathBitmapCache.this.applyIcon(viewRef.get(), textPathId, position);
            } catch (Exception e) {
                if (AppConstants.DEBUG_MODE) {
                    e.printStackTrace();
                }
            }
    		finally{
    			if(viewRef != null){
    				viewRef.clear();
    				viewRef = null;
    			}
    			// Boxed so the Integer key is removed, keyed by the text path id and not by
    			// position.
    			pendingTasks.remove(Integer.valueOf(textPathId));
    		}
        }
    }
}
