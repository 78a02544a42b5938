/*
 * Shows a camera error dialog that the user can't cancel, with a message that depends on whether
 * the device reports any cameras, and passes the user's choice to the hosting activity. The
 * activity gets callbacks only if it implements CameraErrorListener, which is checked when the
 * dialog is built. Exit maps to onExitRequested, while Dismiss and the back key both map to
 * onDismissRequested. Each handler dismisses the dialog before it notifies.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.ixlevia.pipcamera_ce.R;

public class CameraErrorDialogFragment extends DialogFragment {
    public static final String CAMERA_ERROR_TAG = "a";

    private CameraErrorListener listener;

    public static CameraErrorDialogFragment newInstance() {
        return new CameraErrorDialogFragment();
    }

    private void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null) {
            listener.onDismissRequested();
        }
    }

    /**
     * Needed because setCancelable(false) stops back from closing the dialog by itself. Back is
     * consumed by returning true and treated like Dismiss, while other keys return false and keep
     * their default handling.
     */
    private boolean onBackKeyPressed(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            if (listener != null) {
                listener.onDismissRequested();
            }
            return true;
        }
        return false;
    }

    private void onExitClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null) {
            listener.onExitRequested();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is read here because getActivity() is only set once the fragment is
        // attached. A host that doesn't implement the interface leaves listener null, and the
        // buttons then just close the dialog.
        if (getActivity() instanceof CameraErrorListener) {
            listener = (CameraErrorListener) getActivity();
        }

        // Zero cameras selects the no-cameras message; any other count, for example 2, selects the
        // cannot-connect message.
        final int errorMessage = Camera.getNumberOfCameras() == 0 ? R.string.error_no_cameras :
                R.string.error_cannot_connect_to_camera;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.error_camera)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.common_exit, this::onExitClicked)
                .setNegativeButton(R.string.common_dismiss, this::onDismissClicked);
        builder.setOnKeyListener(this::onBackKeyPressed);

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // The transaction goes onto the back stack, and commitAllowingStateLoss lets it run
            // even after the activity has saved its state.
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface CameraErrorListener {

        void onExitRequested();

        void onDismissRequested();
    }
}
