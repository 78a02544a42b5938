package com.ixlevia.photostudio.utils;

import android.support.v7.util.DiffUtil;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.List;

/**
 * Diff of two lists of text styles: items are the same when their ids match, and their contents
 * are the same when the cookies are equal.
 */
public class CookieDiffCallback extends DiffUtil.Callback {
	private final List<TextCookie> oldList;
	private final List<TextCookie> newList;

	public CookieDiffCallback(List<TextCookie> oldList, List<TextCookie> newList) {
		this.oldList = oldList;
		this.newList = newList;
	}

	@Override
	public int getOldListSize() {
		return oldList.size();
	}

	@Override
	public int getNewListSize() {
		return newList.size();
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		// Matching ids mark one style in both lists, so DiffUtil reports it as moved or changed,
		// not removed and added.
		return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		// DiffUtil only asks this for pairs whose ids matched.
		return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
	}
}
