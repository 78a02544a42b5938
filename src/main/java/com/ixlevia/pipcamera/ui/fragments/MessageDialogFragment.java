/*
 * Builds a generic alert dialog from up to five texts: a title, a message and three button labels.
 * The texts are stored in the fragment arguments, so they survive when the system recreates the
 * fragment. The resource-id factories turn the ids into strings first and then call
 * newInstanceFromStrings. onCreateDialog reads the arguments back and adds only the parts whose
 * text is non-empty. A button click goes to an optional DialogActionListener, set through the
 * chainable setListener before showDialog, and then dismisses the dialog.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ixlevia.pipcamera.core.App;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Held only in this field and not in the arguments, so a fragment rebuilt by the system has a
     * null listener and its buttons only dismiss.
     */
    private DialogActionListener listener;

    public static MessageDialogFragment newInstanceFromResIds(final int titleRes,
                                                              final int messageRes,
                                                              final int positiveRes,
                                                              final int negativeRes) {
        // Passing 0 as the neutral id makes getStringOrEmpty return an empty string, so no neutral
        // button is shown.
        return newInstanceFromResIdsWithNeutral(titleRes, messageRes, positiveRes, negativeRes, 0);
    }

    public static MessageDialogFragment newInstanceFromResIdsWithNeutral(final int titleRes,
                                                                         final int messageRes,
                                                                         final int positiveRes,
                                                                         final int negativeRes,
                                                                         final int neutralRes) {
        // The strings are resolved through the application's resources, so these factories need no
        // activity or fragment context.
        final Resources resources = App.getInstance().getResources();

        return newInstanceFromStrings(getStringOrEmpty(resources, titleRes),
                getStringOrEmpty(resources, messageRes),
                getStringOrEmpty(resources, positiveRes),
                getStringOrEmpty(resources, negativeRes),
                getStringOrEmpty(resources, neutralRes));
    }

    public static MessageDialogFragment newInstanceFromStrings(final String title, final String message,
                                                               final String positiveText, final String negativeText,
                                                               final String neutralText) {
        Bundle args = new Bundle();
        args.putString("ARGUMENT_TITLE", title);
        args.putString("ARGUMENT_MESSAGE", message);
        args.putString("ARGUMENT_POSITIVE_TEXT", positiveText);
        args.putString("ARGUMENT_NEGATIVE_TEXT", negativeText);
        args.putString("ARGUMENT_NEUTRAL_TEXT", neutralText);
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Any id that can't be resolved, such as 0 for an unused slot, becomes an empty string, which
     * onCreateDialog treats as a signal to leave that part out.
     */
    private static String getStringOrEmpty(final Resources resources, final int resourceId) {
        try {
            return resources.getString(resourceId);
        } catch (Resources.NotFoundException ignored) {
            return "";
        }
    }

    /**
     * The listener runs before dismiss, so it is notified while the dialog is still showing; the
     * negative and positive handlers keep the same order.
     */
    private void onNeutralClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNeutral();
        }
        dialog.dismiss();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNegative();
        }
        dialog.dismiss();
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositive();
        }
        dialog.dismiss();
    }

    public MessageDialogFragment setListener(final DialogActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds the dialog with commitAllowingStateLoss() so that committing after the state was saved doesn't fail
     *
     * @param context the activity to show the dialog in
     */
    public void showDialog(final Activity context) {
        try {
            String tag = MessageDialogFragment.class.getSimpleName();
            // The cast means context must be an AppCompatActivity. The dialog is added under the
            // class's simple name and is not put on the back stack.
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the fragment was created through one of the factories, since they are what
        // set the arguments read here.
        String title = getArguments().getString("ARGUMENT_TITLE");
        String message = getArguments().getString("ARGUMENT_MESSAGE");
        String positiveText = getArguments().getString("ARGUMENT_POSITIVE_TEXT");
        String negativeText = getArguments().getString("ARGUMENT_NEGATIVE_TEXT");
        String neutralText = getArguments().getString("ARGUMENT_NEUTRAL_TEXT");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(null);

        // Each part is added only when its text is non-null and non-empty. For example,
        // newInstanceFromResIds with negativeRes 0 gives a dialog with only a positive button.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, this::onPositiveClicked);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, this::onNegativeClicked);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, this::onNeutralClicked);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        return builder.create();
    }

    /**
     * A class with empty default methods rather than an interface, so callers override only the
     * buttons they care about.
     */
    public static class DialogActionListener {

        public void onPositive() {
        }

        public void onNeutral() {
        }

        public void onNegative() {
        }
    }

}
