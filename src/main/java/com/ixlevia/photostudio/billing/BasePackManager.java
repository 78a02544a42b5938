/*
 * Abstract base that subclasses complete with dialogs, installing and uninstalling. The
 * constructor stores the object as the static instance and registers it with the default EventBus.
 * As a result, DownloadEvents posted anywhere reach onDownloadEvent on the main thread and are
 * passed to the download listeners. getInstance must only be called after construction. Each call
 * replaces the held activity, so the latest caller's activity is used.
 */
package com.ixlevia.photostudio.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlevia.photostudio.data.events.DownloadEvent;
import com.ixlevia.photostudio.visual.components.AddOnView;
import com.ixlevia.photostudio.visual.components.BaseDialogFragment;
import com.ixlevia.photostudio.visual.components.SimplePackItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The pack manager: opens pack dialogs in the current activity, installs and uninstalls packs and
 * reports download errors. The one instance is made at start-up; getInstance hands it the
 * activity it works in.
 */
public abstract class BasePackManager {
    public interface PackListener {
        void onPackUninstalled(AddOnView pack);
    }

    public interface DialogCallback {
        void onCheckedChanged(boolean checked);

        void onDialogClosed(Dialog dialog);

        void onDownloadClicked(Dialog dialog);
    }

    public interface DownloadListener {
        void onDownloadStarted(AddOnView pack);

        void onDownloadFailed(AddOnView pack);

        void onDownloadFinished(AddOnView pack);
    }

    protected static BasePackManager instance;

    protected Context context;

    protected WeakReference<Activity> activityRef;

    protected WeakReference<AddOnView> packViewRef;

    /**
     * This handler posts work to the main thread from any thread.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Listeners are held through weak references, so registering does not keep them alive.
     */
    protected Iterable<WeakReference<PackListener>> packListeners = new ArrayList<>();

    /**
     * The copy-on-write list lets a listener remove itself during a callback without
     * ConcurrentModificationException, because iteration uses a snapshot.
     */
    private final List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    public BasePackManager(Context context) {
        this.context = context;
        instance = this;
        // Registering needs at least one @Subscribe method, which onDownloadEvent provides.
        EventBus.getDefault().register(this);
    }

    public static BasePackManager getInstance(Activity activity) {
        // If no manager has been constructed yet, instance is null and this line throws
        // NullPointerException.
        instance.activityRef = new WeakReference<>(activity);
        return instance;
    }

    public void addDownloadListener(DownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /** Passes download starts, failures and finishes on to the download listeners. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        // A new item carrying only the pack id is built for each event, so listeners cannot rely
        // on object identity with their own pack views.
        AddOnView pack = new SimplePackItem(event.getPackId(), 0);
        for (DownloadListener listener : downloadListeners) {
            // State 1 means started, 3 finished and 4 failed; any other state reaches no listener.
            if (event.getState() == 1) {
                listener.onDownloadStarted(pack);
            } else if (event.getState() == 3) {
                listener.onDownloadFinished(pack);
            } else if (event.getState() == 4) {
                listener.onDownloadFailed(pack);
            }
        }
    }

    /** Opens the pack's content dialog with its recommended packs. */
    public void showPackContent(AddOnView pack) {
        // Arguments: no callback, no description resource, checkbox off, add-ons shown, no extra
        // padding.
        showPackContentDialog(pack, null, 0, false, true, false);
    }

    public abstract void onPackClicked(AddOnView pack);

    public abstract boolean installPack(AddOnView pack);

    public abstract void onUninstallRequested(AddOnView pack);

    public abstract void showUninstallDialog(AddOnView pack);

    public abstract void onDownloadFailed(int messageResId);

    public abstract BaseDialogFragment showPackContentDialog(AddOnView pack, DialogCallback callback, int descriptionResId,
                                                             boolean checkBoxEnabled, boolean showAddOns, boolean addPadding);

    public abstract void onDownloadError(String code, int packId, int receivedBytes, String url);
}
