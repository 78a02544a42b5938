/*
 * Abstract contract for unlocking a locked pack. A subclass supplies the message for a locked
 * position, starts an unlock request, and shows a purchase dialog, and it reports success through
 * ContentLock.OnUnlockListener.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

/**
 * Lets the user unlock the content of a locked pack.
 */
public abstract class LockedContentHandler {
    public abstract String getLockedMessage(Context context, int position);

    public abstract void requestLockedContent(BaseActivity activity, int position, String packName,
                                              ContentLock.OnUnlockListener callback);

    public abstract void showBuyDialog(BaseActivity activity, String message, int position, String name,
                                       ContentLock.OnUnlockListener callback);
}
