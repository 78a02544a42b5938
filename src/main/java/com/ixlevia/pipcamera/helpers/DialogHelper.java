/*
 * Builds and immediately shows three alert dialogs: a hint with an accent-tinted icon, a
 * confirmation to remove a pack, and a prompt to install an app. Each builder ends with show(), so
 * the returned Dialog is already on screen. The hint and cancel buttons only dismiss, while the
 * accept action is the listener the caller passes in.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.pipcamera_ce.R;

public class DialogHelper {
    public static Dialog createHintDialog(Context context) {
        Resources resources = context.getResources();
        Drawable icon = resources.getDrawable(R.drawable.ic_shift_layer);
        // SRC_IN keeps the icon's shape and replaces its colours with the accent colour.
        icon.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        return new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(R.string.common_hint)
                .setMessage(R.string.dialog_pipeffect_mode_moveinside)
                .setPositiveButton(R.string.common_ok, (dialog, which) -> onHintOk(dialog, which))
                .show();
    }

    /**
     * @param onAccept DialogInterface.OnClickListener
     */
    public static Dialog createRemoveDialog(Context context, int packId, DialogInterface.OnClickListener onAccept) {
        String packName = AppContext.getPackRegistry().getPackName(packId);
        return new AlertDialog.Builder(context)
                .setTitle(packName == null ? context.getString(R.string.common_remove) : packName)
                .setIcon(R.drawable.ic_delete)
                .setMessage(R.string.pack_uninstall_msg)
                .setPositiveButton(R.string.common_remove, onAccept)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> onRemoveCancel(dialog, which))
                .show();
    }

    public static Dialog createInstallDialog(Context context, DialogInterface.OnClickListener onAccept) {
        return new AlertDialog.Builder(context)
                .setTitle("Photo Studio")
                .setIcon(R.drawable.ic_ps)
                .setMessage(R.string.ixlevia_ps_install)
                .setPositiveButton(R.string.common_install, onAccept)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> onInstallCancel(dialog, which))
                .show();
    }

    /**
     * All three handlers share this shape: each closes the dialog and ignores which button was
     * pressed.
     */
    private static void onHintOk(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onRemoveCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onInstallCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
