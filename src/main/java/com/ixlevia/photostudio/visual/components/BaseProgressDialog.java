package com.ixlevia.photostudio.visual.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that can be shown after a delay. Subclasses build their views in init, which
 * they call themselves.
 */
public abstract class BaseProgressDialog extends Dialog {
    /**
     * Main looper, so the delayed show runs on the UI thread whichever thread calls showDelayed.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Runnable showRunnable;

    public BaseProgressDialog(Context context) {
        super(context);
    }

    protected abstract void init(Context context);

    public void showDelayed(long delay) {
        // Kept so that a subclass can remove the pending show from the handler.
        showRunnable = this::show;
        handler.postDelayed(showRunnable, delay);
    }
}
