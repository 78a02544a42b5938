/*
 * Builds, once, a map from mask id to TextMask for ids 0 through 15, using raw resources named
 * text_mask_NN or text_mask_NN_tile. getMasksSorted returns those masks in ascending id order.
 * getMaskResId resolves a mask's raw resource with the same naming rule.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextMask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class TextMaskManager {
	private static TextMaskManager instance = null;
	
	/**
	 * Keeps insertion order; addMask ensures each id appears at most once.
	 */
	private Map<Integer, TextMask> masks = new LinkedHashMap<Integer, TextMask>();

	private TextMaskManager() {
		init();
	}

	public static TextMaskManager getInstance() {
		if (instance == null)
			instance = new TextMaskManager();
		return instance;
	}

	/**
	 * Tries the plain name first and falls back to the tiled name. For example, maskId 7 looks up
	 * text_mask_07 and then text_mask_07_tile. The result is 0 when neither resource exists.
	 */
	public static int getMaskResId(int maskId) {
		String name = String.format(Locale.US, "text_mask_%1$02d", maskId);

		int resId = DeviceUtils.getResourceId(name, "raw");

		if (resId == 0) {
			name = String.format(Locale.US, "text_mask_%1$02d_tile", maskId);
			resId = DeviceUtils.getResourceId(name, "raw");
		}

		return resId;
	}

	private void loadMasks(){

		int maskResId;
		for (int i = 0; i < 16; i++) {
			TextMask mask = null;

			String name = String.format(Locale.US, "text_mask_%1$02d", i);
			maskResId = DeviceUtils.getResourceId(name, "raw");
			// Id 0 is always added as a non-tiled mask, even when no resource is found. For ids
			// above 0, a plain resource gives a non-tiled mask, only a tile resource gives a tiled
			// mask, and neither means the id is skipped.
			if (i > 0 && maskResId == 0) {
				name = String.format(Locale.US, "text_mask_%1$02d_tile", i);
				maskResId = DeviceUtils.getResourceId(name, "raw");
				if (maskResId == 0)
					continue;
				
				mask = new TextMask(i, true);
			} else {
				mask = new TextMask(i, false);
			}

			addMask(mask);
		}
	}

	public TextMask getMask(int id) {
		return masks.get(id);
	}

	/**
	 * The first mask added for an id wins; later ones with the same id are ignored.
	 */
	protected void addMask(TextMask mask) {
		if (!masks.containsKey(mask.getId())) {
			masks.put(mask.getId(), mask);
		}
	}

	/**
	 * Copies the masks into a new Vector and sorts it by id. Subtracting ids cannot overflow for
	 * the small ids used here.
	 */
	public Vector<Miniature> getMasksSorted() {
		final Comparator<Miniature> MASKS_ORDER = new Comparator<Miniature>() {
	        public int compare(Miniature e1, Miniature e2) {
	        	return e1.getId() - e2.getId();
	        }
	    };
	    Vector<Miniature> result = new Vector<Miniature>();
	    Iterator<TextMask> it = masks.values().iterator();
	    while (it.hasNext()) {
	    	result.addElement(it.next());
	    }
	    Collections.sort(result, MASKS_ORDER);
	    
	    return result;
	}

	protected void init() {
		loadMasks();
	}
}
