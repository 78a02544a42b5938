/*
 * Forwards holder, view and activity lifecycle calls to a LayoutHelper delegate held by a
 * singleton. Until setDelegate installs one, every static method does nothing, and
 * createViewHolder returns null. showView and onActivityPause pick a different delegate method by
 * isEnabled, which needs both a delegate and its feature flag.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.utils.view.LayoutHelper;

public final class RecyclerViewHelper {
	private final static RecyclerViewHelper INSTANCE = new RecyclerViewHelper();
	private LayoutHelper delegate;

	private RecyclerViewHelper() {
	}

	/**
	 * Callers must handle null, which is returned while no delegate is set.
	 */
	public static RecyclerView.ViewHolder createViewHolder(Context context, int viewType) {
		if (INSTANCE.delegate == null) {
			return null;
		}
		return INSTANCE.delegate.createViewHolder(context, viewType);
	}

	public static RecyclerViewHelper getInstance() {
		return INSTANCE;
	}

	public static void prepareActivity(Activity activity) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onDetach(activity);
	}

	public static void bindActivityView(Activity activity, View view, int index) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onDetachView(activity, view, index);
	}

	public static void attachLayoutListener(Activity activity, View view, int contentId,
		ViewGroup.LayoutParams params, ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onLayoutReady(activity, view, contentId, params, globalLayoutListener);
	}

	/**
	 * Unlike showBannerAt, this also needs the delegate's feature flag to be on.
	 */
	public static void showBanner(Activity activity, LayoutHelper.ResultCallback callback) {
		if (INSTANCE.delegate == null || !isEnabled()) {
			return;
		}
		INSTANCE.delegate.onAttachCallback(activity, callback);
	}

	public static void showBannerAt(Activity activity, LayoutHelper.ResultCallback callback, int contentHolderId) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onAttachCallbackAt(activity, callback, contentHolderId);
	}

	public static void releaseViewHolder(RecyclerView.ViewHolder holder) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onHolderBound(holder);
	}

	public static void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onHolderDataBound(holder, data);
	}

	public static void onActivityDestroy(Activity activity) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onPause(activity);
	}

	/**
	 * When disabled, this falls back to bindActivityView, which still reaches onDetachView if a
	 * delegate exists. Only the enabled path, where the delegate is known non-null, calls
	 * onBindView.
	 */
	public static void showView(Activity activity, View view, int index) {
		if (!isEnabled()) {
			bindActivityView(activity, view, index);
			return;
		}
		INSTANCE.delegate.onBindView(activity, view, index);
	}

	public static void unbindViewHolder(RecyclerView.ViewHolder holder) {
		if (INSTANCE.delegate == null) {
			return;
		}
		INSTANCE.delegate.onHolderRecycled(holder);
	}

	public static boolean isEnabled() {
		return INSTANCE.delegate != null && INSTANCE.delegate.isFeatureEnabled();
	}

	public static void clear() {
		if (INSTANCE.delegate == null) {
			return;
		}
		// Only the delegate's callback is dropped; the delegate itself stays installed.
		INSTANCE.delegate.setCallback(null);
	}

	/**
	 * When disabled, onDetach is reached through prepareActivity; when enabled, onAttach.
	 */
	public static void onActivityPause(Activity activity) {
		if (!isEnabled()) {
			prepareActivity(activity);
			return;
		}
		INSTANCE.delegate.onAttach(activity);
	}

	/**
	 * Only the first non-null delegate sticks, and a null argument leaves the slot open. Though an
	 * instance method, it writes the field shared by every static method.
	 */
	public void setDelegate(LayoutHelper delegate) {
		if (INSTANCE.delegate == null) {
			INSTANCE.delegate = delegate;
		}
	}
}
