/*
 * First step of the review flow: it asks a yes/no question and opens ReviewDialogFragment on Yes.
 * On No it turns the review alert setting off and starts sending feedback. shouldShowReviewPrompt
 * decides when the prompt is due, using a stored timestamp and the SHOW_MAKE_REVIEW_ALERT flag.
 * The prompt is shown through showReviewPrompt, which needs an AppCompatActivity.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera_ce.R;

import java.util.concurrent.TimeUnit;

public class ReviewPromptDialogFragment extends DialogFragment {

    public static ReviewPromptDialogFragment newInstance() {
        return new ReviewPromptDialogFragment();
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        App.getSettings().setValue("SHOW_MAKE_REVIEW_ALERT", "0");
        // Sending feedback starts from this fragment's context, with null passed as the second
        // argument.
        GalleryPicker.sendFeedback(getContext(), null);
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        // Uses getActivity() so the second dialog is added to the host activity rather than nested
        // inside this fragment.
        ReviewDialogFragment.newInstance().showReviewDialog(getActivity());
    }

    /**
     * The first call only stores the current time and returns false. A later call returns true
     * once at least an hour has passed and the flag is set, and it moves the stored time forward.
     * For example, with a time stored at t, a call at t+30 min gives false, while one at t+65 min
     * gives true and stores t+65 min, so the next true needs t+125 min.
     */
    public static boolean shouldShowReviewPrompt() {
        SettingsStore sharedPreferences = App.getSettings();
        long value = sharedPreferences.getLong("FIRST_TIME_SHOW_REVIEW_ALERT");
        if (value == 0) {
            sharedPreferences.setValue("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));
        } else if ((System.currentTimeMillis() - value) >= TimeUnit.HOURS.toMillis(1) && sharedPreferences.getBoolean("SHOW_MAKE_REVIEW_ALERT")) {
            sharedPreferences.setValue("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));
            return true;
        }
        return false;
    }

    public void showReviewPrompt(Activity activity) {
        try {
            // The cast requires an AppCompatActivity, and the prompt is added without a back-stack
            // entry.
            FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
            transaction.add(this, "ReviewPromptDialogFragment");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.review_title)
                .setMessage(getString(R.string.review_prompt_message, "PIP Camera"))
                .setPositiveButton(R.string.common_yes, this::onYesClicked)
                .setNegativeButton(R.string.common_no, this::onNoClicked);
        return builder.create();
    }
}
