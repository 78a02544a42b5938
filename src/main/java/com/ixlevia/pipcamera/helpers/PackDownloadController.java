/*
 * Handles user actions on add-on pack views. A click either queues a download, starts a billing
 * purchase for a locked installed pack, or opens the pack content dialog. An uninstall goes
 * through a confirmation dialog and an UninstallTask, which reports back through this object's
 * PackDownloadListener callbacks. Two weak references track views: packViewRef, the view last
 * opened or confirmed, which receives download progress; and uninstallViewRef, the view being
 * removed. Callbacks that touch views are posted to uiHandler or runOnUiThread. Download errors
 * show message dialogs, one of which can open a support email.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.ixlevia.photostudio.billing.BasePackManager;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.billing.base.BillingManagerProvider;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.listeners.PackDownloadListener;
import com.ixlevia.photostudio.utils.DeviceUtils;
import com.ixlevia.photostudio.utils.UninstallTask;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.photostudio.visual.components.AddOnView;
import com.ixlevia.photostudio.visual.components.BaseDialogFragment;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.dialogs.MessageDialog;
import com.ixlevia.pipcamera.ui.components.PackContentDialog;
import com.ixlevia.pipcamera_ce.R;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class PackDownloadController extends BasePackManager implements PackDownloadListener {
    @Override
    public void onPackClicked(final AddOnView pack) {
        if (!pack.getPack().isInstalled()) {
            if (pack.getOptions() == 2) {
                installPack(pack);
                return;
            }
        } else {
            if (!pack.getPack().isInstalled()) {
                return;
            }
            if (pack.getPack().isLocked() && pack.getOptions() != 3) {
                final String sku = pack.getPack().getSku();
                // The key must match the "USE_GOOLE_IAP" entry in PipCameraSettings exactly,
                // spelling included. Billing is tried only when that flag is set, the registry
                // knows the sku, and the activity can provide a billing manager.
                if (AppContext.getSettings().getBoolean("USE_GOOLE_IAP") && AppContext.getPackRegistry().hasSku(sku)
                        && getActivity() instanceof BillingManagerProvider) {

                    final BillingManager helper = ((BillingManagerProvider) getActivity()).getBillingManager();
                    if (helper != null) {
                        // The purchase runs inside the setup callback, so it starts only after
                        // billing setup completes.
                        helper.setup(() -> purchaseWithBilling(helper, sku));
                        return;
                    }
                }
                // When billing cannot be used, clicking a locked pack does nothing.
                return;
            }
        }
        showPackContent(pack);
    }

    private void purchaseWithBilling(BillingManager helper, final String sku) {
        helper.purchase(getActivity(), sku);
    }

    @Override
    public boolean installPack(AddOnView pack) {
        if (pack.getPack() == null) {
            return false;
        }

        DownloadManager.getInstance().download(pack.getPack());
        return true;
    }

    @Override
    public void onUninstallRequested(AddOnView pack) {
        showUninstallDialog(pack);
    }

    @Override
    public void showUninstallDialog(final AddOnView pack) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Held weakly so the dialog does not keep the view alive. If the view has been
            // collected by the time Yes is tapped, the click does nothing.
            packViewRef = new WeakReference<>(pack);

            MessageDialog.builder().setTitle(pack.getPack().getName())
                    .setMessage(R.string.uninstall_pack_message).setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.no).build()
                    .setListener(new MessageDialog.OnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            AddOnView storePack = getPackView();
                            if (storePack == null) {
                                return;
                            }

                            // Copied into uninstallViewRef so that onStarted and onFinished act on
                            // the confirmed view.
                            uninstallViewRef = new WeakReference<>(storePack);
                            uninstallPack(storePack.getPack(), PackDownloadController.this);
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }).show(activity);
        }
    }

    @Override
    public void onStarted() {
        final AddOnView storePack = getUninstallView();
        if (storePack == null) {
            return;
        }
        storePack.getPack().setUninstalling(true);
        uiHandler.post(() -> setUninstallingState());
    }

    @Override
    public void onFinished(boolean isSuccess) {
        final AddOnView storePack = getUninstallView();
        if (storePack == null) {
            return;
        }

        ContentPack pack = storePack.getPack();
        pack.setUninstalling(false);
        if (isSuccess) {
        	pack.setInstalled(false);
            pack.setProgress(0);
            CustomAddOnElementView.resetPack(pack.getId());

            Hashtable<String, String> map = new Hashtable<>();
            map.put("packName", pack.getName());
            map.put("packId", String.valueOf(pack.getId()));
            AppContext.logEvent("Uninstalled pack", map);
        }

        // The view refresh is posted, while listeners are called directly on this thread, so
        // listeners may run before the view is redrawn.
        uiHandler.post(() -> refreshPackView());

        // Listener references that are null or already cleared are skipped.
        for (WeakReference<BasePackManager.PackListener> listener : packListeners) {
            if (listener != null && listener.get() != null) {
            	listener.get().onPackUninstalled(storePack);
            }
        }
    }

    @Override
    public void onProgress(final int progress) {
        uiHandler.post(() -> updateProgress(progress));
    }

    @Override
    public void onDownloadFailed(final int messageResId) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !MessageDialog.isShowing()) {
            activity.runOnUiThread(() -> showDownloadError(messageResId, activity));
        }
    }

    private void setUninstallingState() {
        final AddOnView pack = getUninstallView();
        if (pack == null) {
            return;
        }

        pack.setUninstallingState(true);
        // Resets the progress display to 0 while the uninstall runs.
        pack.setDownloadProgress(0);
    }

    private void refreshPackView() {
        final AddOnView pack = getUninstallView();
        if (pack == null) {
            return;
        }

        pack.setUninstallingState(false);
        pack.invalidate();

        PackContentDialog dialog = findContentDialog();
        // The dialog's buttons are refreshed only when the open content dialog shows this very
        // view; the test compares object identity.
        if (dialog != null && dialog.getPackItem() == pack) {
            dialog.updateButtons();
        }
    }

    private PackContentDialog findContentDialog() {
        // Looks up the "PackContentDialog" tag, the same one checked in showPackContentDialog.
        // Returns null when there is no activity or no such fragment.
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("PackContentDialog");
        return (PackContentDialog) fragment;
    }

    private void updateProgress(int progress) {
        final AddOnView pack = getPackView();
        if (pack == null) {
            return;
        }
        pack.setDownloadProgress(progress);
    }

    private AddOnView getPackView() {
        return packViewRef != null ? packViewRef.get() : null;
    }

    /**
     * The pack view whose uninstall was confirmed; opening another pack meanwhile does not
     * replace it.
     */
    private WeakReference<AddOnView> uninstallViewRef;

    private AddOnView getUninstallView() {
        return uninstallViewRef != null ? uninstallViewRef.get() : null;
    }

    private Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public BaseDialogFragment showPackContentDialog(AddOnView pack,final BasePackManager.DialogCallback callback,int id,boolean stateDownloading,boolean stateInstalling,boolean addPadding) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (activity instanceof AppCompatActivity) {
            Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("PackContentDialog");

            if (fragment != null && fragment.isAdded()) {
                // When a content dialog is already attached, the new one is opened with
                // stateInstalling forced to false.
                stateInstalling = false;
            }
        }

        // Set before the time check, so even a rejected click moves progress updates to this view.
        packViewRef = new WeakReference<>(pack);

        long currentTimeMillis = System.currentTimeMillis();
        // If lastClickTime is 1000 and the next click comes at 1400, the gap is 400 and the call
        // returns null. A click at 1600 opens the dialog and sets lastClickTime to 1600.
        if (currentTimeMillis - lastClickTime < 500) {
            // prevent fast open two dialogs
            return null;
        }
        lastClickTime = currentTimeMillis;

        return PackContentDialog
        	.newInstance(pack, callback, id, stateDownloading, stateInstalling)
            .show(activity);
    }

    /**
     * Time in milliseconds of the last accepted open. It starts at 0, so the first open always
     * passes the check.
     */
    private long lastClickTime;

	public void sendSupportEmail(Activity activity, String body) {
		// Builds a mailto URI with subject and body, and opens it through a chooser with an empty
		// title.
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);

		// Adds the OS release, brand and model to the body.
		String deviceInfo = "OS: " + Build.VERSION.RELEASE + " Device: " + Build.BRAND + " " + Build.MODEL + "\n\n";
		// The subject and body are encoded, so newlines and query separators in them stay text.
		String url = "mailto:?subject=" + Uri.encode("LOGS " + activity.getResources().getString(R.string.support_request) + " v.1.0.2") + "&body=" + Uri.encode(body + " " + deviceInfo) + "&to=support@app.example";
		
		emailIntent.setData(Uri.parse(url));
		activity.startActivity(Intent.createChooser(emailIntent, ""));
	}

    /**
     * Uninstall content pack
     */
    public void uninstallPack(ContentPack pack, PackDownloadListener l) {
        // Uninstall progress and results are reported to l through onStarted and
        // onFinished.
        final UninstallTask uninstallTask = new UninstallTask(pack, l);
        // The remover is set before start() so the task has it when it begins.
        uninstallTask.setUninstaller(new ContentRemover());
        uninstallTask.start();
    }
    
    @Override
    public void onDownloadError(final String code, final int id, final int totalLen, final String url) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || MessageDialog.isShowing()) {
            return;
        }

        String message;
        // Online, code "404" gives the download error text followed by "(404)", a newline and the
        // support text. Offline, it gives the connection error text followed by "(404)".
        if (DeviceUtils.isConnected(activity)) {
            String detailsError = context.getString(R.string.error_pack_download) + "(" + code + ")\n";
            detailsError += context.getString(R.string.error_support_message);
            message = detailsError;
        } else {
            message = context.getString(R.string.connection_error) + "(" + code + ")";
        }

        MessageDialog.builder().setTitle(R.string.error_pack_download).setMessage(message)
                .setPositiveButton(R.string.common_support).setNegativeButton(R.string.close).build()
                .setListener(new MessageDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The support body carries the error code, pack id, received byte count
                        // and server URL. The Close button has no listener, so it only dismisses
                        // the dialog.
                        String bodyEmail = code + "\nPack id: " + id + " Received bytes: " + totalLen + " Server: " + url;
                        sendSupportEmail(activity, bodyEmail);
                    }
                }).show(activity);
    }
    
    /**
     * Shows download error dialog
     */
    private static void showDownloadError(int messageResId, Activity activity) {
        // Has only an OK button and no listener.
        MessageDialog.builder().setTitle(R.string.add_ons_download_error).setMessage(messageResId)
                .setPositiveButton(R.string.ok).build().show(activity);
    }

    public static void initialize(Context context) {
        // Creates a controller only while instance is null. The new object is not kept here.
        if (instance == null) {
            new PackDownloadController(context);
        }
    }

    public PackDownloadController(Context context) {
        super(context);
    }
}
