/*
 * Builds and shows an alert that offers locked content. The nested Builder collects a message and
 * resource ids for the icon and the two button labels, and build wraps it in a renderer.
 * setListener attaches an optional callback, and show turns the stored values into an AlertDialog
 * on the given activity. Only the positive button reaches the listener; the negative button just
 * dismisses the dialog.
 */
package com.ixlevia.photostudio.visual.components;

import android.support.v7.app.AlertDialog;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

/**
 * An offer to buy locked content: an icon, a message, a close button and a buy button.
 */
public class CookiesRenderer {
    public interface ButtonClickListener {
        void onClick();
    }

    private final Builder builder;
    /**
     * May stay null. The click lambda reads this field when the button is pressed, not when show
     * runs, so a listener set after show is still called.
     */
    private ButtonClickListener listener;

    private CookiesRenderer(Builder builder) {
        this.builder = builder;
    }

    public static Builder newBuilder(int position) {
        return new Builder();
    }

    public CookiesRenderer setListener(ButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(BaseActivity activity) {
        // Passing null as the negative button's listener leaves the dialog's default dismiss as
        // its only effect.
        new AlertDialog.Builder(activity)
                .setIcon(builder.icon)
                .setMessage(builder.message)
                .setNegativeButton(builder.negative, null)
                .setPositiveButton(builder.positive, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick();
                    }
                })
                .show();
    }

    public static class Builder {
        private String message;
        /**
         * String resource ids for the button labels, passed to AlertDialog as they are; show adds
         * both buttons whatever their values.
         */
        private int negative;
        private int positive;
        private int icon;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int textResId) {
            negative = textResId;
            return this;
        }

        public Builder setPositiveButton(int textResId) {
            positive = textResId;
            return this;
        }

        public Builder setIcon(int iconResId) {
            icon = iconResId;
            return this;
        }

        public CookiesRenderer build() {
            return new CookiesRenderer(this);
        }
    }
}
