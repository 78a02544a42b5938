package com.ixlevia.photostudio.utils;

import android.view.View;

/**
 * Hands out view ids that clash with no other view id.
 */
public class IdGenerator {
	private static final IdGenerator INSTANCE = new IdGenerator();

	public static IdGenerator getInstance() {
		return INSTANCE;
	}

	public int nextId() {
		// Needs API 17; the platform keeps these ids out of the resource id range.
		return View.generateViewId();
	}
}
