/*
 * Shows a progress dialog whose content is a single image spun endlessly by a property animator.
 * It shows only while the hosting activity is not finishing and, on API 17 and higher, not
 * destroyed. show() acts directly on the main thread; from any other thread it defers to
 * showDelayed, which posts showIfActive through the inherited handler. dismiss stops the spin and
 * removes the pending delayed show, so a show queued before dismiss does not appear afterwards.
 */
package com.ixlevia.pipcamera.ui.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.ixlevia.photostudio.visual.components.BaseProgressDialog;
import com.ixlevia.pipcamera.helpers.DeviceFeatures;
import com.ixlevia.pipcamera_ce.R;

public class SpinnerDialog extends BaseProgressDialog {
    private ValueAnimator rotationAnimator;

    private ImageView spinner;

    /**
     * Constructs custom progress dialog.
     *
     * @param context The context
     */
    public SpinnerDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * Any running animator is cancelled first, so repeated shows never stack two animators on the
     * same view. Each turn goes from 0 to 360 degrees in 600 ms at constant speed and repeats
     * forever.
     */
    private void startRotation() {
        stopRotation();
        rotationAnimator = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0.0f, 360.0f)
                .setDuration(600);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();
    }

    private void stopRotation() {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            // Nulling the field makes a second stop a no-op.
            rotationAnimator = null;
        }
    }

    private void showIfActive() {
        try {
            // Unwraps the dialog's theme wrapper as show() does; any failure here is swallowed, so
            // a late delayed show is simply dropped.
            Context context = ((ContextThemeWrapper) getContext()).getBaseContext();
            if (!DeviceFeatures.isApi17OrHigher() || !((Activity) context).isDestroyed()) {
                if (!((Activity) context).isFinishing()) {
                    super.show();
                    startRotation();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void showDelayed(long interval) {
        // The runnable is stored in the inherited field so dismiss can remove it. A second call
        // replaces the stored reference, so dismiss can only remove the most recently posted one.
        showRunnable = this::showIfActive;
        handler.postDelayed(showRunnable, interval);
    }

    @Override
    protected void init(Context context) {
        // The spinner view is built in code from a drawable resource and becomes the whole dialog
        // content. It is called from the constructor right after super(context).
        spinner = new ImageView(getContext());
        spinner.setImageResource(R.drawable.anim_editor_progress);
        setContentView(spinner);
        ButterKnife.bind(this);
    }

    @Override
    public void dismiss() {
        // The animator stops and the pending delayed show is removed before the base dismiss runs,
        // so a queued runnable cannot show the dialog again after it closes.
        stopRotation();

        handler.removeCallbacks(showRunnable);
        super.dismiss();
    }

    @Override
    public void show() {
        // The caller counts as the main thread when its thread is the main looper's thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Context context = getContext();
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }

            if (!DeviceFeatures.isApi17OrHigher() || !((Activity) context).isDestroyed()) {
                if (!((Activity) context).isFinishing()) {
                    super.show();
                }
            }

            // Rotation starts even when the activity checks above skipped super.show().
            startRotation();
        } else {
            // schedule to show later
            showDelayed(500);
        }
    }
}
