/*
 * Shows an AlertDialog built from a Builder's title, message and button label ids, and routes
 * button clicks to an optional OnClickListener. A button is added only when its label id is
 * nonzero. The last dialog shown is kept in a static field, so isShowing reflects only the most
 * recent show call across all instances.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.ixlevia.photostudio.core.AppContext;

/**
 * An alert with a title, a message and up to two buttons; isShowing tells whether one is on
 * screen.
 */
public class MessageDialog {
    /**
     * Every show overwrites this field, so it holds only the latest dialog, never a set of them.
     */
    private static AlertDialog current;

    private final Builder builder;
    private OnClickListener listener;

    private MessageDialog(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns false before any show. It also returns false once the latest dialog is dismissed,
     * even if an earlier one is still on screen.
     */
    public static boolean isShowing() {
        return current != null && current.isShowing();
    }

    public MessageDialog setListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(builder.title)
                .setMessage(builder.message);
        // A label id of 0 means the button was never set, so the button is left out. A Builder
        // with neither label yields a dialog with no buttons.
        if (builder.positive != 0) {
            dialog.setPositiveButton(builder.positive, (d, which) -> {
                // The listener is read at click time, so calling setListener after show still
                // takes effect.
                if (listener != null) {
                    listener.onPositiveClick();
                }
            });
        }
        if (builder.negative != 0) {
            dialog.setNegativeButton(builder.negative, (d, which) -> {
                if (listener != null) {
                    listener.onNegativeClick();
                }
            });
        }
        // show returns the dialog it displayed, and that dialog becomes what isShowing checks.
        current = dialog.show();
    }

    /**
     * Empty defaults, so callers override only the buttons they use.
     */
    public abstract static class OnClickListener {
        public void onPositiveClick() {
        }

        public void onNegativeClick() {
        }
    }

    public static class Builder {
        private String title;
        private String message;
        private int positive;
        private int negative;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleResId) {
            // The text is resolved at once through the application context, so it is fixed when
            // the Builder is filled, not when the dialog appears.
            return setTitle(AppContext.getContext().getString(titleResId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageResId) {
            return setMessage(AppContext.getContext().getString(messageResId));
        }

        public Builder setPositiveButton(int textResId) {
            positive = textResId;
            return this;
        }

        public Builder setNegativeButton(int textResId) {
            negative = textResId;
            return this;
        }

        public MessageDialog build() {
            return new MessageDialog(this);
        }
    }
}
