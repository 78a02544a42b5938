package com.ixlevia.photostudio.utils;

import android.support.v4.content.ContextCompat;

import com.ixlevia.photostudio.core.AppContext;

/**
 * Resolves colour resources through the application context.
 */
public class ColorHelper {
	/**
	 * AppContext must hold a context before the first call.
	 */
	public static int getColor(int colorResId) {
		return ContextCompat.getColor(AppContext.getContext(), colorResId);
	}
}
