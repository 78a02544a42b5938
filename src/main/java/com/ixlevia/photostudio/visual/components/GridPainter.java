package com.ixlevia.photostudio.visual.components;

import android.graphics.Rect;

/**
 * Guide grid over the content area, shown while an object is being moved.
 */
public class GridPainter {
	/**
	 * Static, so there is one grid for the whole app. The bounds are copied into this single Rect.
	 */
	private static final Rect bounds = new Rect();
	private static boolean visible;

	public static void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
	}

	public static void show() {
		visible = true;
	}

	public static void hide() {
		visible = false;
	}
}
