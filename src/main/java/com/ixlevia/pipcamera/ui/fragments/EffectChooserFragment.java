/*
 * Shows two horizontal lists, the packs and the effects of the selected pack, with an arrow
 * pointing at the selected pack. onViewCreated chooses the starting effect and pack from saved
 * state, then from the arguments, then from the stored LATEST_PIP setting. It then builds both
 * adapters and calls setupLists, which attaches them and scrolls to the selection. A pack click
 * either shows that pack's effects or asks the host to offer a purchase. An effect click applies
 * the effect, reports a re-click or opens the remove dialog. Clicks, selectEffect, refreshPackage
 * and the arrow all share selectedPackageId.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.UninstallTask;
import com.ixlevia.pipcamera.callbacks.OnItemClickListener;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.EffectCache;
import com.ixlevia.pipcamera.helpers.DialogHelper;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.PipEffectPackManager;
import com.ixlevia.pipcamera.helpers.PreviewCache;
import com.ixlevia.pipcamera.helpers.PreviewLoader;
import com.ixlevia.pipcamera.ui.adapters.PackagesAdapter;
import com.ixlevia.pipcamera.ui.adapters.PipEffectsAdapter;
import com.ixlevia.pipcamera.ui.adapters.decoration.SpacingItemDecoration;
import com.ixlevia.pipcamera.ui.components.ArrowView;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

public class EffectChooserFragment extends Fragment implements OnItemClickListener {
    public static final String TAG = EffectChooserFragment.class.getSimpleName();

    public interface EffectChooserListener {
        void onEffectPurchaseRequested(int packId);
        void onEffectApplied(int effectId);
        void onPackageReady();
        void onSelectedEffectReclicked();
    }

    private Unbinder unbinder;

    @BindView(R.id.effects_list)
    RecyclerView effectList;
    @BindView(R.id.packages_list)
    RecyclerView packagesList;
    @BindView(R.id.arrow_view)
    ArrowView arrowView;

    private PipEffectsAdapter effectsAdapter;
    private PackagesAdapter packagesAdapter;
    private EffectChooserListener listener;
    /**
     * Set during onViewCreated from restored state or from the default.
     */
    private int selectedPackageId = 0;
    /**
     * 0 means there is no effect to preselect, and the adapter is told only about a nonzero id.
     */
    private int selectedEffectId = 0;

    /**
     * Stores the starting effect under the same key used for saved state, so restoreSelection
     * reads both sources the same way.
     */
    public static EffectChooserFragment newInstance(int effectId) {
        EffectChooserFragment fragment = new EffectChooserFragment();

        Bundle args = new Bundle();
        args.putInt("key.selected.effect.id", effectId);
        fragment.setArguments(args);

        return fragment;
    }

    private void setupLists() {
        int space = getResources().getDimensionPixelSize(R.dimen.list_item_space);
        int spaceLess = getResources().getDimensionPixelSize(R.dimen.list_item_space_less);
        // The effects list uses space together with the smaller spaceLess, while the packages list
        // uses space for both.
        effectList.addItemDecoration(new SpacingItemDecoration(false, space, spaceLess));
        effectList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        effectList.setAdapter(effectsAdapter);

        packagesList.addItemDecoration(new SpacingItemDecoration(false, space, space));
        packagesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        packagesList.setAdapter(packagesAdapter);
        packagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling moves the pack views, so the arrow is placed again from the selected
                // pack's holder after every scroll step.
                updateArrowPosition(null);
            }
        });

        int pkgPosition = packagesAdapter.getPositionOf(selectedPackageId);
        // A position of -1 means the pack or effect is not in its adapter, and no scroll is made
        // in that case.
        if (pkgPosition != -1) {
            packagesList.scrollToPosition(pkgPosition);
        }
        int position = effectsAdapter.indexOfEffect(selectedEffectId);
        if (position != -1) {
            effectList.scrollToPosition(position);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // The effect selection is cleared before the pack is removed.
        effectsAdapter.setSelectedEffectId(0);

        // uninstall the package
        uninstallPackage(selectedPackageId);
    }

    private void uninstallPackage(int packId) {
        ContentPack pack = AppContext.getPackRegistry().getPack(packId);

        // uninstall the package
        if (pack != null) {
            UninstallTask task = new UninstallTask(pack);
            // The pack is marked as uninstalling before its task starts. After that, the host is
            // asked for the purchase flow for this pack id, even when the registry returned no
            // pack.
            pack.setUninstalling(true);
            task.start();
        }

        listener.onEffectPurchaseRequested(packId);
    }

    private void showPackageEffects(int packId) {
        ContentPack pack = AppContext.getPackRegistry().getPack(packId);
        List<EffectCache> effects = EffectRegistry.getInstance().getEffects(packId);

        effectsAdapter.setItems(effects);
        boolean packageAvailable = AppContext.getPackRegistry().isPackPurchased(pack.getSku());
        // The remove button is shown only for purchased packs.
        effectsAdapter.setShowRemoveButton(packageAvailable);

        // The selected effect stays selected across pack switches. Example: if the selected effect
        // 12 is not in the new pack, indexOfEffect gives -1 and the list scrolls to position 0.
        int appliedEffectId = effectsAdapter.getSelectedEffectId();
        int position = effectsAdapter.indexOfEffect(appliedEffectId);
        // fall back to the first effect when the selected one is not in this package
        if (position == -1) {
            position = 0;
        }
        effectList.scrollToPosition(position);
    }

    private void onPackageSelected(int pkgId) {
        ContentPack pack = AppContext.getPackRegistry().getPack(pkgId);
        // An installed pack shows its effects and triggers onPackageReady. Otherwise the host is
        // asked to offer the purchase, and the effect list is left as it was.
        if (pack.isInstalled()) {
            showPackageEffects(pkgId);

            if (listener != null) {
                listener.onPackageReady();
            }
        } else {
            if (listener != null) {
                listener.onEffectPurchaseRequested(pkgId);
            }
        }
    }

    /**
     *
     * @param effectId id of the effect to select
     * @param updateUi whether the package list should also scroll to the selected effect's package
     */
    public void selectEffect(int effectId, boolean updateUi) {
        // An unknown effect, or one from a pack that is not purchased, is selected as -1, and the
        // pack falls back to 20001.
        int pkgId = EffectRegistry.getInstance().getPackageId(effectId);
        //if there is no such effect or its package is locked
        int selectedId;
        if (EffectRegistry.getInstance().getEffect(effectId) == null || !PipEffectPackManager.isPackPurchased(effectId)) {
            selectedId = -1;
            pkgId = 20001;
        } else {
            selectedId = effectId;
        }

        effectsAdapter.setSelectedEffectId(selectedId);
        // With updateUi set, the adapter's current pack takes priority. If it is not downloaded it
        // becomes 20001, and if that pack is in the pack list it replaces pkgId. Example: effect 5
        // from purchased pack 7, while the adapter shows downloaded pack 3 at list position 2,
        // scrolls to position 2 and leaves selectedPackageId at 3.
        int currentPackId = effectsAdapter.getCurrentPackId();

        if (updateUi) {
            selectedPackageId = pkgId;
            if (!AppContext.getPackRegistry().isDownloaded(currentPackId)) {
                currentPackId = 20001;
            }
            int pkgPosition = packagesAdapter.getPositionOf(currentPackId);
            if (pkgPosition != -1) {
                selectedPackageId = currentPackId;
            } else {
                pkgPosition = packagesAdapter.getPositionOf(selectedPackageId);
            }
            packagesList.scrollToPosition(pkgPosition);
            updateArrowPosition(null);
        }

        // Runs even when updateUi is false, and reloads the effects of whichever pack is selected
        // at that point.
        showPackageEffects(selectedPackageId);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, View v, int position, int id) {
        // Both adapters use this fragment as their listener, so comparing references tells them
        // apart.
        if (adapter == effectsAdapter) {
            if (!effectsAdapter.isRemoveButtonPosition(position)) {
                // selected effect reclick
                if (effectsAdapter.getSelectedEffectId() == id) {
                    // A re-click is reported only while the fragment is resumed.
                    if (isResumed() && listener != null) {
                        listener.onSelectedEffectReclicked();
                    }
                } else {
                    // only a different effect is remembered
                    App.getSettings().putInt("LATEST_PIP", id);

                    effectsAdapter.setSelectedEffectId(id);
                    if (listener != null) {
                        listener.onEffectApplied(id);
                    }
                }
            } else {
                // The remove-button slot opens the remove dialog for the current package.
                DialogHelper.createRemoveDialog(getContext(), selectedPackageId, this::onDeleteConfirmed);
            }
        } else if (adapter == packagesAdapter) {
            // The id is stored before onPackageSelected runs, so it stays selected even when the
            // pack turns out not to be installed and a purchase is requested.
            selectedPackageId = id;
            updateArrowPosition(v);

            onPackageSelected(selectedPackageId);
        }
    }

    public void updateArrowPosition(View selectedPackage) {
        // When no view is passed, the arrow follows the selected pack's holder, but only if that
        // holder is currently laid out.
        if (selectedPackage == null) {
            int selectedPosition = packagesAdapter.getPositionOf(selectedPackageId);
            RecyclerView.ViewHolder holder = packagesList.findViewHolderForAdapterPosition(selectedPosition);
            selectedPackage = holder != null ? holder.itemView : null;
        }

        if (selectedPackage != null) {
            int[] pos = new int[2];
            selectedPackage.getLocationInWindow(pos);
            // Example: a pack view at window x 100 with a width of 80 puts the arrow at x 140.
            int x = pos[0] + (selectedPackage.getWidth() / 2);
            arrowView.setArrowXPoint(x);
        } else {
            // moving off screen
            arrowView.setArrowXPoint(-arrowView.getWidth());
        }
    }

    boolean restoreSelection(Bundle selectedItem) {
        // Returns true only when the key is present and the effect's pack is purchased. A locked
        // effect resets selectedEffectId to 0 and leaves selectedPackageId unchanged.
        if (selectedItem != null && selectedItem.containsKey("key.selected.effect.id")) {
            selectedEffectId = selectedItem.getInt("key.selected.effect.id");
            if (PipEffectPackManager.isPackPurchased(selectedEffectId)) {
                selectedPackageId = EffectRegistry.getInstance().getPackageId(selectedEffectId);
                return true;
            } else {
                selectedEffectId = 0;
            }
        }
        return false;
    }

    /**
     * Re-opens the given package if it is the currently selected one.
     */
    public void refreshPackage(int packId) {
        if (selectedPackageId != packId) return;

        onPackageSelected(packId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against any
        // container.
        View view = inflater.inflate(R.layout.fragment_effects, null);

        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time the view is destroyed, the preview loader is reset and the preview cache is
        // cleared, and the views are unbound last.
        PreviewLoader.getInstance().reset();
        PreviewCache.getInstance().clear();
        unbinder.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        // effectsAdapter is null before onViewCreated has run, and in that case no selection is
        // saved.
        if (effectsAdapter != null) {
            int effectId = effectsAdapter.getSelectedEffectId();
            outState.putInt("key.selected.effect.id", effectId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is set only when the context implements EffectChooserListener; otherwise it
        // stays null.
        if (getContext() instanceof EffectChooserListener) {
            listener = (EffectChooserListener) getContext();
        }

        // Saved state takes priority over the arguments. Only when both fail does the stored
        // LATEST_PIP effect choose the pack, with no effect preselected.
        if (!restoreSelection(savedInstanceState) && !restoreSelection(getArguments())) {
            int pip = App.getSettings().getInt("LATEST_PIP");
            //if such an effect exists and its package is unlocked
            selectedPackageId = (pip != -1 && PipEffectPackManager.isPackPurchased(pip)) ? EffectRegistry.getInstance().getPackageId(pip) : 20001;
            selectedEffectId = 0;
        }

        ContentPack pack = AppContext.getPackRegistry().getPack(selectedPackageId);
        List<EffectCache> effects = EffectRegistry.getInstance().getEffects(selectedPackageId);
        effectsAdapter = new PipEffectsAdapter(getContext(), effects);
        effectsAdapter.setShowRemoveButton(AppContext.getPackRegistry().isPackPurchased(pack.getSku()));
        effectsAdapter.setListener(this);
        if (selectedEffectId != 0) {
            effectsAdapter.setSelectedEffectId(selectedEffectId);
        }

        packagesAdapter = new PackagesAdapter(getContext(), PipEffectPackManager.collectPacks(AppContext.getPackRegistry().getAllPacks()));
        packagesAdapter.setListener(this);

        // Both adapters must exist before setupLists attaches them and looks up the scroll
        // positions.
        setupLists();
    }
}
