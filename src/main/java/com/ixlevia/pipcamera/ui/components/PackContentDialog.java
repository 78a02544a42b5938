/*
 * Shows one content pack's details (banner, name, description, preview images, an optional video
 * link and a grid of recommended add-ons) with buttons to download, uninstall, buy or close. A
 * caller builds it with newInstance, which copies the pack id and options into a SimplePackItem,
 * then adds it to the back stack with show(). onCreateView fills the views according to a layout
 * variant chosen once per process, then calls updateButtons and loadPreviews. While resumed, it
 * takes DownloadEvents from EventBus to drive the progress bar, add-on rows and buttons. close
 * pops the back stack, reports the pack id to the hosting Selectable activity and clears packItem,
 * so later button and event handlers find it null and do nothing.
 */
package com.ixlevia.pipcamera.ui.components;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.billing.BasePackManager;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.billing.base.BillingManagerProvider;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.events.DownloadEvent;
import com.ixlevia.photostudio.listeners.Selectable;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.DeviceUtils;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.BaseDialogFragment;
import com.ixlevia.photostudio.visual.components.PackActionListener;
import com.ixlevia.photostudio.visual.components.AddOnView;
import com.ixlevia.photostudio.visual.components.SimplePackItem;
import com.ixlevia.photostudio.visual.templates.AddOnsAdapter;
import com.ixlevia.photostudio.visual.templates.PreviewAdapter;
import com.ixlevia.pipcamera.ui.adapters.decoration.GridSpacingItemDecoration;
import com.ixlevia.pipcamera.ui.adapters.decoration.SpacingItemDecoration;
import com.ixlevia.pipcamera_ce.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog which shows details (video, previews etc.) about a pack
 */
public class PackContentDialog extends BaseDialogFragment implements View.OnClickListener,
        BasePackManager.DownloadListener, PackActionListener {

    /**
     * Static, so it is picked once when the class loads and every dialog in the process shares it:
     * nextInt(2) gives 0 or 1, so the value is 1 or 2. Variant 1 shows the banner and a horizontal
     * preview strip; variant 2 shows the name in a toolbar and a four-column preview grid. The
     * value is also sent with the download tracking event, for example as "config2".
     */
    private static final int layoutVariant = new Random().nextInt(2) + 1;

    /**
     * Bound to the main looper in onCreate so onDownloadFinished can post the add-on refresh to
     * the UI thread, whatever thread calls it.
     */
    private Handler handler;

    /**
     * Set in onCreateView only when the activity implements Selectable; close passes it the pack
     * id.
     */
    private Selectable host;
    /**
     * Set by initArguments or rebuilt from saved state in onCreate, and set to null by close and
     * onDestroyView; most handlers return early or close when it is null.
     */
    private AddOnView packItem;
    private BasePackManager billing;
    private BasePackManager.DialogCallback listener;
    /**
     * Kept apart from packItem so download events can still be matched to this pack, and the id
     * saved, after packItem has been cleared.
     */
    private int packId;
    /**
     * A positive value replaces the registry description and, together with checkBoxEnabled, makes
     * the check box visible; zero or less means the registry text is used.
     */
    private int descriptionResId;
    private CheckBox checkBox;
    private AppCompatButton negativeButton;
    private AppCompatButton positiveButton;
    private PackProgressView progressView;
    private RecyclerView previewList;
    private TextView recommendedText;
    private RecyclerView addOnsList;
    private AddOnsAdapter addOnsAdapter;
    private boolean checkBoxEnabled;
    private boolean showAddOns;
    /**
     * True when no download for this pack was running at the last updateButtons call;
     * onDownloadClicked starts an install only while it is true.
     */
    private boolean needsDownload;
    /**
     * Assigned only in onCreateView from pack.isInstalled(), so it reflects the state when the
     * view was created, not later installs.
     */
    private boolean purchased;

    /**
     * Checked by dismissIfAllowed; while false, the back, close and OK paths still notify the
     * callback but leave the dialog open.
     */
    private boolean dismissable = true;

    /**
     * Passed to close by the back key, where true pops the whole back stack instead of only this
     * entry.
     */
    private boolean backDismisses = true;

    /**
     * The arguments are kept in fields, not in a Bundle; after recreation only the pack id,
     * options and downloading state come back (via onCreate), while the callback, description id
     * and flags fall back to their defaults.
     */
    public static PackContentDialog newInstance(AddOnView packItem, BasePackManager.DialogCallback listener, int descriptionResId, boolean checkBoxEnabled, boolean showAddOns) {
        PackContentDialog instance = new PackContentDialog();
        instance.initArguments(packItem, listener, descriptionResId, checkBoxEnabled, showAddOns);
        return instance;
    }

    private void notifyHost(int packId) {
        if (host != null) {
            host.select(packId);
        }
    }

    /**
     * Finds the add-on row for the pack; -1 means the pack is not in the recommended list, and a
     * null adapter means no add-ons are shown, so both cases do nothing. The change is sent with a
     * payload pair of pack id and progress for the adapter's partial update.
     */
    private void refreshItemProgress(int packId, int progress) {
        if (addOnsAdapter == null) {
            return;
        }
        int position = addOnsAdapter.findPosition(packId);
        if (position == -1) {
            return;
        }
        RecyclerView.ViewHolder vh = addOnsList.findViewHolderForAdapterPosition(position);
        // With no holder on screen for the row, a holder of view type 1 is created and bound
        // before the change is sent.
        if (vh == null) {
            vh = addOnsAdapter.createViewHolder(addOnsList, 1);
            addOnsAdapter.bindViewHolder(vh, position);
        }
        addOnsAdapter.notifyItemChanged(position, Pair.create(packId, progress));
    }

    /**
     * Only a non-empty recommended list creates the grid, the adapter and the download listener
     * registration; with an empty list addOnsAdapter stays null and both refresh methods return at
     * once.
     */
    private void loadAddOns(View rootView) {
        List elements = AppContext.getPackRegistry().getRecommendedPacks(packId);

        if (!elements.isEmpty()) {

            int space = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
            String recommendedTitle = getResources().getString(R.string.recommended);

            recommendedText.setVisibility(View.VISIBLE);
            recommendedText.setText(recommendedTitle + ":");
            addOnsList = rootView.findViewById(R.id.recycler_view);
            addOnsList.setVisibility(View.VISIBLE);

            // Tablets use 4 columns in landscape and 3 in portrait; phones read the column count
            // from integer resources for the current orientation.
            int spanCount = AppContext.isTablet() ? AppContext.isLandscape() ? 4 : 3 :
                    getResources().getInteger(AppContext.isLandscape() ? R.integer.add_ons_screen_columns_landscape : R.integer.add_ons_screen_columns);

            // The grid reports that it cannot scroll vertically, so the list itself never scrolls
            // and its rows move with the surrounding layout.
            addOnsList.setLayoutManager(new GridLayoutManager(getContext(), spanCount) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            addOnsList.addItemDecoration(new GridSpacingItemDecoration(spanCount, space));

            // The dialog goes to the adapter twice, through the constructor and through
            // setListener; it implements both View.OnClickListener and PackActionListener, so row
            // clicks reach onClick and pack actions reach onDownloadPack and onRemovePack.
            addOnsAdapter = new AddOnsAdapter(getContext(), elements, this, true);
            addOnsAdapter.setListener(this);
            addOnsList.setAdapter(addOnsAdapter);

            // onDestroyView removes this listener again.
            billing.addDownloadListener(this);
        }
    }

    /**
     * Hands the container id and layout params to RecyclerViewHelper, which works from a layout
     * listener on the root view.
     */
    private void addViewToLayout(View rootView, int resId, ViewGroup.LayoutParams params) {
        RecyclerViewHelper.attachLayoutListener(getActivity(), rootView, resId, params, null);
    }

    /**
     * Waits for a layout pass in which the root has a non-zero width, because variant 2 sizes each
     * preview at a quarter of that width (a 1080 px wide root gives 270 px previews). The listener
     * removes itself after the first such pass, so the preview setup runs once per view.
     */
    private void loadPreviews(final View rootView, final ContentPack pack) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView.getWidth() == 0) {
                    return;
                }
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int previewSize = getResources().getDimensionPixelSize(R.dimen.pack_dialog_preview_size);
                int previewSpace = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);

                // Drops a decoration added earlier so spacing does not pile up when the list is
                // set up again.
                if (previewList.getItemDecorationCount() > 0) {
                    previewList.removeItemDecorationAt(0);
                }

                if (layoutVariant == 1) {
                    previewList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    previewList.addItemDecoration(new SpacingItemDecoration(false, previewSpace, 0));
                } else {
                    previewSize = rootView.getWidth() / 4;
                    previewList.setLayoutManager(new GridLayoutManager(getContext(), 4));
                    previewList.addItemDecoration(new GridSpacingItemDecoration(4, previewSpace));
                }

                // Builds eight URLs of the form preview base URL, SKU, "/", then 1 to 8 and
                // ".jpg", for example the third one ends in "/3.jpg".
                List<String> imageList = new ArrayList<>();
                String prefix = AppContext.getBannerSource().getPreviewUrl() + pack.getSku() + "/";
                for (int i = 1; i <= 8; ++i) {
                    imageList.add(prefix + i + ".jpg");
                }
                PreviewAdapter adapter = new PreviewAdapter(getContext(), previewSize);
                adapter.setData(imageList);
                previewList.setAdapter(adapter);

                // Once the lists are filled, the enclosing scroll view, if the layout has one, is
                // scrolled back to the top.
                ScrollView scrollView = rootView.findViewById(R.id.scroll_view);
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Passes only the checked state on to the callback; the button argument is ignored.
     */
    private void onCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    /**
     * Starts a purchase for the SKU when the pack is paid and purchased was set; in every other
     * case it closes only this dialog. The result of startPurchase is not used.
     */
    private void onBuyOrOkClicked(ContentPack pack, View v) {
        if (pack.isPaid() && purchased) {
            startPurchase(pack.getSku());
        } else {
            close(false);
        }
    }

    private void openVideo(String url, View v) {
        DeviceUtils.openUrl(getContext(), url);
    }

    /**
     * Returns true as soon as billing setup has been requested, before any purchase happens, and
     * false when the settings flag is off, the registry lacks the SKU, or the activity has no
     * billing manager. The purchase listener is added only after setup finishes and removes itself
     * on its first error or update.
     */
    private boolean startPurchase(String key) {
        if (AppContext.getSettings().getBoolean("USE_GOOLE_IAP") && AppContext.getPackRegistry().hasSku(key)) {
            if (getActivity() instanceof BillingManagerProvider) {
                final BillingManager helper = ((BillingManagerProvider) getActivity()).getBillingManager();
                if (helper != null) {
                    helper.setup(new BillingManager.SetupListener() {
                        @Override
                        public void onBillingSetupFinished() {
                            helper.addPurchaseListener(new BillingManager.PurchaseListener() {
                                @Override
                                public void onPurchaseError() {
                                    helper.removePurchaseListener(this);
                                }

                                @Override
                                public void onPurchaseUpdated(List<String> skuList, boolean success) {
                                    helper.removePurchaseListener(this);
                                    if (success && !skuList.isEmpty()) {
                                        // The cast to Object selects the findPack overload that
                                        // takes an Object. Only the first SKU of a successful
                                        // update is looked up, and the button text changes only if
                                        // that pack is installed.
                                        ContentPack pack = AppContext.getPackRegistry().findPack((Object) skuList.get(0));
                                        if (pack != null && pack.isInstalled()) {
                                            int resId = pack.isPaid() ? R.string.buy_now : R.string.ok;
                                            positiveButton.setText(resId);
                                        }
                                    }
                                }
                            });
                            helper.purchase(getActivity(), key);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wired to the negative button while the pack is not installed; the callback hears about the
     * close only if the pack is still not installed when the button is pressed.
     */
    private void onOkClicked(ContentPack pack, View v) {
        dismissIfAllowed(false);
        if (listener != null) {
            if (!pack.isInstalled()) {
                listener.onDialogClosed(getDialog());
            }
        }
    }

    /**
     * Wraps the given item's pack id and options in a new SimplePackItem, so the dialog holds its
     * own item; the downloading state is not copied here.
     */
    private void initArguments(AddOnView packItem, BasePackManager.DialogCallback listener, int descriptionResId, boolean checkBoxEnabled, boolean showAddOns) {
        this.packItem = new SimplePackItem(packItem.getPack().getId(), packItem.getOptions());
        this.listener = listener;
        this.descriptionResId = descriptionResId;
        this.checkBoxEnabled = checkBoxEnabled;
        this.showAddOns = showAddOns;
    }

    private void dismissIfAllowed(boolean backDismissesPack) {
        if (dismissable) {
            close(backDismissesPack);
        }
    }

    /**
     * With packItem already cleared, the dialog just closes; otherwise the uninstall request goes
     * to the pack manager and the dialog stays open.
     */
    private void onUninstallClicked(View v) {
        if (packItem == null) {
            dismissIfAllowed(false);
            return;
        }
        billing.onUninstallRequested(packItem);
    }

    /**
     * The callback is told about the close even when dismissable is false and the dialog stays on
     * screen.
     */
    private void onBackClicked(View v) {
        dismissIfAllowed(false);
        if (listener != null) {
            listener.onDialogClosed(getDialog());
        }
    }

    /**
     * Starts an install only when needsDownload is set, the pack is not installed and the
     * DownloadManager reports no download for it. Only after installPack returns true does it send
     * the tracking event (for example "config1"), switch the button text to downloading and notify
     * the callback. An installed pack closes the dialog; a download already running leaves
     * everything as it is.
     */
    private void onDownloadClicked(ContentPack pack, View v) {
        if (packItem == null) {
            close(false);
            return;
        }

        boolean isBusy = DownloadManager.getInstance().isDownloading(pack.getId());
        if (needsDownload && !pack.isInstalled() && !isBusy) {

            if (billing.installPack(packItem)) {
                AppContext.trackEvent("ContentDialogEvent", new String[]{"event", "download", "config", "config" + layoutVariant});

                positiveButton.setText(R.string.pack_downloading);
                if (listener != null) {
                    listener.onDownloadClicked(getDialog());
                }

            }

        } else if (pack.isInstalled()) {
            close(false);
        }
    }

    /**
     * Rebinds every add-on row, from position 0 to the item count.
     */
    private void refreshAllItems() {
        if (addOnsAdapter != null) {
            addOnsAdapter.notifyItemRangeChanged(0, addOnsAdapter.getItemCount());
        }
    }

    /**
     * Get the pack item
     *
     * @return {@link AddOnView}
     */
    @Override
    public AddOnView getPackItem() {
        // Returns null once close or onDestroyView has run.
        return packItem;
    }

    /**
     * Show the dialog
     */
    public PackContentDialog show(Activity activity) {
        // The activity must be an AppCompatActivity; any exception, including a failed cast, is
        // swallowed, so the method returns this even when nothing was shown. The dialog is added
        // to the back stack, which close later pops, and commitAllowingStateLoss lets the commit
        // go through after the activity has saved its state.
        try {
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, "PackContentDialog");
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    public void onDownloadPack(AddOnView packItem) {
        // Installs the add-on through the pack manager; the returned flag is not used.
        billing.installPack(packItem);
    }

    /**
     * Close the dialog
     */
    @Override
    public void close(boolean closePipLibrary) {
        // Runs only while attached and not already being removed, so a second call does not pop
        // another entry. closePipLibrary true pops every back-stack entry (null name with
        // POP_BACK_STACK_INCLUSIVE); false pops only the top one. Clearing packItem afterwards
        // means the host is told at most once.
        if (isAdded() && !isRemoving()) {
            try {
                if (closePipLibrary) {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getFragmentManager().popBackStack();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (packItem != null) {
                notifyHost(packItem.getPack().getId());
                packItem = null;
            }
        }
    }

    /**
     * Configure the buttons (download or confirm button) of the dialog
     */
    public void updateButtons() {
        // Needs the views from onCreateView to be in place; with no pack item nothing changes.
        if (packItem == null || packItem.getPack() == null) {
            return;
        }

        // The bar is reset on every call, including the one made when a download finishes.
        progressView.setProgress(0);

        final ContentPack pack = packItem.getPack();

        needsDownload = !DownloadManager.getInstance().isDownloading(pack.getId());

        negativeButton.setText(R.string.close);

        // Exactly one branch runs because the second test is the negation of the first. A pack
        // that is not installed gets download and close actions; an installed pack gets buy-or-OK
        // and uninstall actions.
        if (!pack.isInstalled()) {
            if (descriptionResId > 0 && checkBoxEnabled) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckBoxChanged(buttonView, isChecked));
            }

            int resId = !needsDownload ? R.string.pack_downloading : R.string.download;
            positiveButton.setText(resId);

            positiveButton.setOnClickListener(v -> onDownloadClicked(pack, v));
            negativeButton.setOnClickListener(v -> onOkClicked(pack, v));
        } else if (pack.isInstalled()) {
            // Shows "buy now" only for a paid pack whose purchased flag was set when the view was
            // created; otherwise "OK".
            int resId = pack.isPaid() && purchased ? R.string.buy_now : R.string.ok;
            positiveButton.setText(resId);
            negativeButton.setText(R.string.uninstall);

            positiveButton.setOnClickListener(v -> onBuyOrOkClicked(pack, v));
            negativeButton.setOnClickListener(v -> onUninstallClicked(v));
        }
    }

    @Override
    public void onRemovePack(AddOnView packItem) {
        // Forwards an add-on's removal to the pack manager, the same request the uninstall button
        // sends for the main pack.
        billing.onUninstallRequested(packItem);
    }

    @Override
    public void onDownloadStarted(AddOnView packItem) {
    }

    @Override
    public void onDownloadFailed(AddOnView packItem) {
    }

    @Override
    public void onDownloadFinished(AddOnView packItem) {
        // Posted to the main handler so the adapter is only touched on the UI thread.
        handler.post(() -> refreshAllItems());
    }

    @Override
    public void onClick(View v) {
        // Only add-on rows are forwarded to the pack manager; clicks on other views are ignored.
        if (v instanceof AddOnsListElement) {
            final AddOnsListElement element = (AddOnsListElement) v;
            billing.onPackClicked(element);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialog with no title
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Extra-large screens get the floating AppCompat dialog theme; every other size gets the
        // full AppCompat theme, so the dialog fills the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? R.style.Theme_AppCompat_Dialog : R.style.Theme_AppCompat);
        handler = new Handler(Looper.getMainLooper());
        billing = BasePackManager.getInstance(getActivity());
        // If we come from saved state get the pack item
        if (packItem == null && savedInstanceState != null) {
            packId = savedInstanceState.getInt("PACK_ID");
            int options = savedInstanceState.getInt("OPTIONS");
            packItem = new SimplePackItem(packId, options);
            packItem.setDownloadingState(savedInstanceState.getBoolean("IS_DOWNLOADING"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        if (activity instanceof Selectable) {
            host = (Selectable) activity;
        }

        // The root takes focus in touch mode so the back key reaches onKey through the key
        // listener.
        View rootView = View.inflate(activity, R.layout.pack_info_dialog, null);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
        rootView.setBackgroundResource(R.color.component_background);

        // Without a pack item the bare layout is returned; the button, progress and list fields
        // stay null.
        if (packItem == null) {
            return rootView;
        }

        final ContentPack pack = packItem.getPack();
        purchased = pack.isInstalled();
        packId = pack.getId();

        String url = AppContext.getPackRegistry().getVideoUrl(pack.getId());
        if (url != null) {
            View videoButton = rootView.findViewById(R.id.youtube_view);
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(v -> openVideo(url, v));
        }

        rootView.findViewById(R.id.back_btn).setOnClickListener(v -> onBackClicked(v));

        String packName = pack.getName();
        final ImageView bannerView = rootView.findViewById(R.id.pack_banner);
        final TextView descriptionTextView = rootView.findViewById(R.id.pack_description);
        // Each layout variant uses its own preview list and name view ids in the same layout file.
        previewList = rootView.findViewById(layoutVariant == 1 ? R.id.pack_preview_list : R.id.pack_preview_list_top);
        progressView = rootView.findViewById(R.id.pack_progress);
        checkBox = rootView.findViewById(R.id.check_box_view);
        negativeButton = rootView.findViewById(R.id.negative_btn);
        positiveButton = rootView.findViewById(R.id.positive_btn);
        recommendedText = rootView.findViewById(R.id.recommended_text_view);

        previewList.setVisibility(View.VISIBLE);


        ((TextView) rootView.findViewById(layoutVariant == 1 ? R.id.pack_name : R.id.pack_name_toolbar)).setText(packName);

        // Variant 1 shows a banner image from assets first and then replaces it with a remote
        // banner loaded by Glide without disk caching.
        if (layoutVariant != 1) {
            rootView.findViewById(R.id.pack_name_toolbar_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.pack_name_container).setVisibility(View.GONE);
            bannerView.setVisibility(View.GONE);
        } else {
            final Drawable bannerDrawable = BitmapCache.loadDrawableFromAssets(activity, AppContext.getPackRegistry().getPackPath(pack.getId()));
            bannerView.setImageDrawable(bannerDrawable);
            bannerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    bannerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (bannerDrawable != null) {
                        // Sets the banner height to keep the drawable's aspect ratio: a 600x200
                        // drawable gives a ratio of 0.333, so a 1080 px wide view becomes 360 px
                        // high.
                        float ratio = (float) bannerDrawable.getIntrinsicHeight() / bannerDrawable.getIntrinsicWidth();
                        int height = (int) (ratio * bannerView.getWidth());
                        bannerView.getLayoutParams().height = height;
                    }

                    Glide.with(activity)
                            .load(AppContext.getBannerSource().getBannerUrl(pack))
                            .apply(new RequestOptions().dontAnimate().fitCenter().placeholder(bannerDrawable).diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(bannerView);
                    // Returning false cancels this frame's drawing so it is drawn again with the
                    // new height.
                    return false;
                }
            });
        }

        // Variant 2 always shows its constraint layout but adds the extra view only for packs that
        // are not installed; variant 1 shows its frame only for packs that are not installed.
        if (layoutVariant == 2) {
            ConstraintLayout layout = rootView.findViewById(R.id.config3_layout);
            layout.setVisibility(View.VISIBLE);

            if (!pack.isInstalled()) {
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int recyclerViewDecoSpace = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
                params.topMargin = recyclerViewDecoSpace;
                params.topMargin = 0;
                // In ConstraintLayout params 0 is the parent id, so the view's top is tied to the
                // parent's top.
                params.topToTop = 0;
                params.bottomMargin = recyclerViewDecoSpace;
                addViewToLayout(rootView, layout.getId(), params);
            }
        } else if (layoutVariant == 1 && !pack.isInstalled()) {
            FrameLayout layout = rootView.findViewById(R.id.config1_ads_layout);
            layout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addViewToLayout(rootView, layout.getId(), params);
        }

        if (showAddOns) {
            loadAddOns(rootView);
        }

        if (descriptionResId > 0) {
            descriptionTextView.setText(descriptionResId);
        } else {
            descriptionTextView.setText(AppContext.getPackRegistry().getPackDescription(getResources(), pack.getId()));
        }

        // updateButtons must come after the button and progress fields are assigned above.
        updateButtons();
        loadPreviews(rootView, pack);

        // dismiss the Highlight bubble
        HighlightManager.getInstance().dismissById(packId);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the add-on download listener and clears packItem, so events that arrive after
        // the view is gone skip every handler that needs the item.
        super.onDestroyView();
        billing.removeDownloadListener(this);
        packItem = null;
    }

    /**
     * EventBus delivers on the main thread, and only between onResume and onPause. Every event
     * updates the matching add-on row first, whichever pack it belongs to. Failure code 1006 maps
     * to the not-enough-space message, 1008 to the generic download error and -100 to the
     * connection error; any other code goes to onDownloadError with its text and the event
     * message. For this dialog's pack, a failure resets the bar and the button and clears the
     * item's downloading flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent e) {
        int type = e.getState();
        int progress = e.getValue();
        int id = e.getPackId();

        refreshItemProgress(id, progress);

        // type 4 is a failed download, the progress then holds the error code
        if (type == 4) {
            final String errorMessage;
            if (progress == 1006) {
                billing.onDownloadFailed(R.string.not_enough_space_error);
            } else if (progress == 1008) {
                billing.onDownloadFailed(R.string.some_download_error);
            } else if (progress == -100) {
                billing.onDownloadFailed(R.string.connection_error);
            } else {
                errorMessage = e.getMessage();
                billing.onDownloadError(String.valueOf(progress), id, progress, errorMessage);
            }

            if (packId == id) {
                if (progressView != null && progressView.getParent() != null) {
                    progressView.setProgress(0);
                }
                positiveButton.setText(R.string.download);
                if (packItem == null) {
                    return;
                }
                packItem.setDownloadingState(false);
            }
        } else {
            // Progress and completion events for other packs only affect the add-on rows.
            if (packId != id) {
                return;
            }

            // The bar is changed only while it is still attached to a parent; completion rebuilds
            // the buttons instead of setting a value.
            if (progressView != null && progressView.getParent() != null) {
                // type 3 is a finished download
                if (type == 3) {
                    updateButtons();
                } else {
                    progressView.setProgress(progress);
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key-up of the back key is handled, and it is always consumed, so the default
        // back handling never runs; the callback fires even when the dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            dismissIfAllowed(backDismisses);
            if (listener != null) {
                listener.onDialogClosed(getDialog());
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // Unregistering on pause matches the register in onResume, so each resume registers
        // exactly once.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pack id is always saved; the downloading flag and options are saved only while a
        // pack item exists, and onCreate reads them back under the same keys.
        outState.putInt("PACK_ID", packId);
        if (packItem != null) {
            outState.putBoolean("IS_DOWNLOADING", DownloadManager.getInstance().isDownloading(packId));
            outState.putInt("OPTIONS", packItem.getOptions());
        }
    }

}
