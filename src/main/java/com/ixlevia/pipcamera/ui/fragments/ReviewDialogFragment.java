/*
 * Asks the user to rate the app and offers a don't-show-again checkbox. Rate opens the store page
 * for this app's package and turns the review alert setting off. Later turns the setting off only
 * when the checkbox is ticked, and then cancels the dialog. The dialog is shown through
 * showReviewDialog, which expects an AppCompatActivity and adds no back-stack entry.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera_ce.R;

public class ReviewDialogFragment extends DialogFragment {

    public static ReviewDialogFragment newInstance() {
        return new ReviewDialogFragment();
    }

    private void onRateClicked(DialogInterface dialog, int which) {
        GalleryPicker.openMarketPage(getActivity(), getActivity().getPackageName());
        // Same key that shouldShowReviewPrompt checks before it allows the prompt.
        App.getSettings().setValue("SHOW_MAKE_REVIEW_ALERT", "0");
    }


    /**
     * Static, with the checkbox passed in explicitly; the lambda in onCreateDialog captures the
     * view inflated for this dialog.
     */
    private static void onLaterClicked(CheckBox checkBoxView, DialogInterface dialog, int which) {
        if (checkBoxView.isChecked()) {
            App.getSettings().setValue("SHOW_MAKE_REVIEW_ALERT", "0");
        }
        dialog.cancel();
    }

    public void showReviewDialog(Activity activity) {
        try {
            FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
            transaction.add(this, "ReviewDialogFragment");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the alert dialog supplies its own container through
        // setView.
        FrameLayout checkBoxLayout = (FrameLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.checkbox, null);

        final CheckBox checkBoxView = checkBoxLayout.findViewById(R.id.remember_my_choice);
        checkBoxView.setText(R.string.dialog_dont_show_again);
        // The positive button reuses the title string as its label.
        builder.setTitle(R.string.review_title)
                .setIcon(null)
                .setMessage(getString(R.string.review_message, "PIP Camera"))
                .setView(checkBoxLayout)
                .setPositiveButton(R.string.review_title, this::onRateClicked)
                .setNegativeButton(R.string.common_later, (d, w) -> onLaterClicked(checkBoxView, d, w));
        return builder.create();
    }
}
