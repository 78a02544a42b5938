/*
 * Shows one content pack's banner, name and description, with an install button and a progress
 * bar, and keeps them in step with downloading and removing that pack. The pack id comes from the
 * fragment arguments. onCreateView looks the pack up in the registry, sets the button's first
 * state, and may start an uninstall task with this fragment as its listener. Download events
 * arrive through EventBus only between onResume and onPause, are filtered to this pack, and are
 * reported to the hosting activity, which must implement PackStateListener. Failures are also
 * passed to the billing manager, with a message chosen from the event's value.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.thread.handler.util.MainThreadHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.billing.BasePackManager;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.events.DownloadEvent;
import com.ixlevia.photostudio.listeners.PackDownloadListener;
import com.ixlevia.photostudio.utils.UninstallTask;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.PipEffectPackManager;
import com.ixlevia.pipcamera.ui.components.PackProgressView;
import com.ixlevia.pipcamera_ce.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PackInfoFragment extends Fragment implements PackDownloadListener {
    public static final String PACK_INFO_TAG = "b";

    private int packId;
    private TextView descriptionView;
    private AppCompatButton actionButton;
    private PackStateListener stateListener;
    private PackProgressView progressView;
    private MainThreadHandler taskRunner;
    private BasePackManager billingManager;

    public static PackInfoFragment newInstance(int id) {
        PackInfoFragment fragment = new PackInfoFragment();
        fragment.setPackId(id);
        // Kept in the arguments, so a fragment the system recreates shows the same pack.
        Bundle args = new Bundle();
        args.putInt("key.pack.id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Events for other pack ids are dropped, so each fragment reacts only to its own pack.
     */
    private void handleDownloadState(int state, int packId, int param) {
        if (packId != this.packId) {
            return;
        }
        // 1 - started, 2 - progress, 3 - finished, 4 - failed
        if (state == 1) {
            updateInstallButton(true);
        } else if (state == 2) {
            // On progress events param carries the progress value; for other states the value is
            // not shown.
            progressView.setProgress(param);
        } else if (state == 3 || state == 4) {
            // Both end states reset the bar. Only a finished download is reported to the activity,
            // while a failure re-enables the install button.
            progressView.setProgress(0);
            if (state == 3) {
                stateListener.onPackInstalled(packId);
            } else {
                updateInstallButton(false);
            }
        }
    }

    private void startDownload(final ContentPack pack, final View v) {
        final AppCompatButton button = (AppCompatButton) v;
        // Disabled at once so that a second tap can't request the same download before the started
        // event arrives.
        button.setEnabled(false);
        button.setText(R.string.dialog_downloading);
        button.setTextColor(getResources().getColor(R.color.gray_install));
        DownloadManager.getInstance().download(pack);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished(boolean success) {
        progressView.setProgress(0);
        taskRunner.post(this::notifyRemoved);
    }

    private void notifyRemoved() {
        stateListener.onPackRemoved(packId);
        updateInstallButton(false);
    }

    @Override
    public void onProgress(int progress) {
        progressView.setProgress(progress);
    }

    private void updateInstallButton(boolean downloading) {
        // Guards against calls from events or posted tasks that arrive after the fragment is
        // detached, when getResources() and getContext() can't be used.
        if (!isAdded()) {
            return;
        }
        if (downloading) {
            actionButton.setText(R.string.dialog_downloading);
            actionButton.setTextColor(getResources().getColor(R.color.gray_install));
            actionButton.setEnabled(false);
        } else {
            // Visibility is set because the button starts INVISIBLE in onCreateView for an
            // installed pack, and it must reappear after a removal.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
            actionButton.setText(R.string.common_install);
            descriptionView.setText(PipEffectPackManager.getDescription(getContext(), packId));
            actionButton.setTextColor(getResources().getColor(R.color.blue_install));
        }
    }

    /**
     * newInstance calls this, but onCreateView overwrites packId from the arguments, so the
     * argument value is the one that counts.
     */
    public void setPackId(int id) {
        this.packId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails fast because stateListener is later used without a null check in the download and
        // removal paths.
        if (!(getActivity() instanceof PackStateListener)) {
            throw new IllegalArgumentException("Activity doesn't implement PackageStateListener");
        }

        packId = getArguments().getInt("key.pack.id");
        billingManager = BasePackManager.getInstance(getActivity());
        final ContentPack pack = AppContext.getPackRegistry().getPack(packId);
        taskRunner = new MainThreadHandler();
        stateListener = (PackStateListener) getActivity();
        // Inflated with a null parent, so layout params declared on the XML root are not applied.
        final View view = inflater.inflate(R.layout.fragment_pack_info, null);

        ImageView packBanner = view.findViewById(R.id.banner);
        TextView packName = view.findViewById(R.id.pack_name);
        descriptionView = view.findViewById(R.id.pack_description);
        actionButton = view.findViewById(R.id.positive_btn);
        // Kept hidden until the pack's state shows that it can be installed.
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setOnClickListener(b -> startDownload(pack, b));
        progressView = view.findViewById(R.id.pack_progress);
        progressView.setVisibility(View.VISIBLE);

        packName.setText(AppContext.getPackRegistry().getPackName(packId));

        // A null pack leaves the button hidden, and the banner then uses the registry's own banner
        // below.
        if (pack != null) {
            if (!pack.isInstalled()) {
                descriptionView.setText(PipEffectPackManager.getDescription(getContext(), packId));
                actionButton.setText(R.string.common_install);
                actionButton.setVisibility(View.VISIBLE);
                // A download that started earlier, for example before this view was recreated,
                // keeps the button disabled in its downloading state.
                if (DownloadManager.getInstance().isDownloading(packId)) {
                    actionButton.setText(R.string.dialog_downloading);
                    actionButton.setTextColor(getResources().getColor(R.color.gray_install));
                    actionButton.setEnabled(false);
                }
            } else if (AppContext.getPackRegistry().shouldRemovePack(pack.getSku()) && !pack.isRemoving()) {
                descriptionView.setText(R.string.dialog_uninstalling);
                UninstallTask task = new UninstallTask(pack, this);
                pack.setRemoving(true);
                task.start();
            }
        }

        // The placeholder comes from the pack's asset path and is shown until Glide finishes
        // loading the banner.
        RequestOptions options =  new RequestOptions()
                .dontAnimate()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(BitmapLoader.loadDrawableFromAssets(getContext(), AppContext.getPackRegistry().getPackPath(packId)));

        // With a pack, the URL is the BANNER_SERVER_URL setting followed by ps_banners/, the sku
        // and .jpg, so sku abc ends in ps_banners/abc.jpg. The casts to Object let both branches
        // of the ternary go through one load(Object) call.
        Glide.with(getActivity())
                .load(pack != null ? (Object) (AppContext.getSettings().getString("BANNER_SERVER_URL") + "ps_banners/" + pack.getSku() + ".jpg")
                        : (Object) AppContext.getPackRegistry().getPackBanner(packId))
                .apply(options)
                .into(packBanner);
        return view;
    }

    /**
     * Delivered on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        int state = event.getState();
        int value = event.getValue();
        int packId = event.getPackId();

        // For failure events the value chooses the billing report: three specific values map to
        // fixed string resources, and any other value is passed on together with the event's own
        // message.
        if (state == 4) {
            if (value == 1006) {
                billingManager.onDownloadFailed(R.string.not_enough_space_error);
            } else if (value == 1008) {
                billingManager.onDownloadFailed(R.string.some_download_error);
            } else if (value != -100) {
                String userFriendlyMessage = event.getMessage();
                billingManager.onDownloadError(String.valueOf(value), packId, value, userFriendlyMessage);
            } else {
                billingManager.onDownloadFailed(R.string.connection_error);
            }
        }
        // Runs for every event, including those for other packs, which handleDownloadState then
        // drops.
        handleDownloadState(state, packId, value);
    }

    @Override
    public void onPause() {
        // Unregistered on pause, so no download events are handled while the fragment is not
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    public interface PackStateListener {

        void onPackInstalled(int packId);

        void onPackRemoved(int packId);
    }
}
