/*
 * Runs the camera screen: it binds the layout, asks for camera and storage permissions, and only
 * then shows the CameraView and handles any image shared into the activity. CameraView reports
 * back through the listener callbacks here. Camera ready restores the PIP effect, blur and intro
 * fade; capture runs the shutter animation; save opens ShareActivity; a preferred ratio resizes
 * the bottom bar. The effect chooser and pack info fragments are opened and closed through
 * showFragment and removeFragment, which also slide the settings bar and ad banner. Billing
 * results store a purchase flag in settings, and initAds reads it to hide the banner.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.billing.base.BillingHelper;
import com.ixlevia.photostudio.billing.base.BillingManagerProvider;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.pipcamera.callbacks.CameraEventListener;
import com.ixlevia.pipcamera.callbacks.StatusListener;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.CameraHelper;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera.helpers.PipEffectPackManager;
import com.ixlevia.pipcamera.helpers.PreviewLoader;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.preview.ads.AdManager;
import com.ixlevia.pipcamera.ui.components.CameraView;
import com.ixlevia.pipcamera.ui.components.PurchaseDialog;
import com.ixlevia.pipcamera.ui.components.VerticalSeekerBar;
import com.ixlevia.pipcamera.ui.fragments.CameraErrorDialogFragment;
import com.ixlevia.pipcamera.ui.fragments.EffectChooserFragment;
import com.ixlevia.pipcamera.ui.fragments.MessageDialogFragment;
import com.ixlevia.pipcamera.ui.fragments.PackInfoFragment;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

/**
 * Implements the listeners for its own buttons, the camera view, the blur seek bar and both
 * fragments, so each of these reports back to this one object.
 */
public class CameraActivity
        extends AppCompatActivity
        implements
                View.OnClickListener,
                BillingManagerProvider,
                CameraEventListener,
                StatusListener,
                VerticalSeekerBar.OnSeekBarChangeListener,
                EffectChooserFragment.EffectChooserListener,
                PackInfoFragment.PackStateListener {

    /**
     * Tint applied to the settings action button and to the flip buttons when their state is on.
     */
    @BindColor(R.color.colorAccent_Light)
    int colorAccent;
    /**
     * Subtracted from the free screen height when applyPreviewRatio sizes the bottom panel.
     */
    @BindDimen(R.dimen.main_screen_top_panel_height)
    int topPanelHeight;

    /**
     * Shown only while the circular reveal of a capture runs; its listeners make it invisible
     * again on end or cancel.
     */
    @BindView(R.id.overlay)
    View uiOverlay;
    @BindView(R.id.camera_view)
    CameraView cameraView;
    @BindView(R.id.bottom_panel)
    View bottomComponent;
    @BindView(R.id.btn_settings)
    View settingsBtn;
    @BindView(R.id.btn_show_effects)
    View showEffectsBtn;
    @BindView(R.id.btn_pick_picture)
    View pickPictureBtn;
    /**
     * Its icon is switched between the shutter and camera drawables by the capture animation's
     * listener.
     */
    @BindView(R.id.btn_take_photo)
    ImageView takePhotoBtn;
    /**
     * The tag holds the ratio to apply on the next click, set by applyPreviewRatio.
     */
    @BindView(R.id.ratio)
    ImageView uiRatio;
    @BindView(R.id.flip_vertical)
    ImageView uiFlipV;
    @BindView(R.id.flip_horizontal)
    ImageView uiFlipH;
    @BindView(R.id.switch_cam)
    View uiSwitchCam;
    @BindView(R.id.ads_banner)
    AdView uiAds;
    @BindView(R.id.settings_action)
    ImageView uiSettingsAction;
    /**
     * Slid in and out by the fragment helpers, but only while the camera view reports a wide
     * ratio.
     */
    @BindView(R.id.settingsbar)
    View uiSettingsBar;
    @BindView(R.id.settings_flow)
    View uiSettingsFlow;
    @BindView(R.id.settings)
    View uiSettingsContainer;
    /**
     * Maps its progress linearly to a blur radius from 0 to 25; kept hidden until the camera is
     * ready.
     */
    @BindView(R.id.settings_blur)
    VerticalSeekerBar uiBlurState;

    /**
     * Set by the banner's ad listener; until it is true, showAdsAnimated does nothing.
     */
    private boolean adLoaded;
    /**
     * True while the effect chooser is shown; together with the square ratio it decides whether
     * the main buttons are hidden.
     */
    private boolean effectsOpen;
    /**
     * Makes the fade-in and first ad setup in onCameraReady run once per activity instance, even
     * though the camera can become ready again after each resume.
     */
    private boolean introShown;

    /**
     * The running animators are kept so that a new animation, or stopAnimations, can cancel or end
     * the previous one first.
     */
    private Animator adsAnimator;
    private ObjectAnimator settingsAnimator;
    private Animator overlayAnimator;
    private ObjectAnimator takePhotoAnimator;

    private BillingHelper billing;
    /**
     * Starts at zero, so the first throttle check in initAds always passes.
     */
    private long lastAdsLoadTime;
    /**
     * Created in onCreate; used to post and delay UI work such as ad loading, control re-enabling
     * and the error dialog.
     */
    private com.thread.handler.util.MainThreadHandler mainHandler;
    /**
     * Set while a camera error dialog was posted in the last second, so bursts of errors produce
     * one dialog.
     */
    private boolean isBusy;

    public CameraActivity() {
        effectsOpen = false;
        adLoaded = false;
    }

    private void showCameraErrorDialog() {
        CameraErrorDialogFragment.newInstance()
                .show(getSupportFragmentManager(), CameraErrorDialogFragment.CAMERA_ERROR_TAG);
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        uiAds.loadAd(adRequest);
    }

    /**
     * Decides whether the banner should exist. With the purchase flag set, the banner is removed
     * from layout. Otherwise a load is scheduled, at most once per 30 seconds. Nothing happens
     * while the activity is finishing.
     */
    private void initAds() {
        if (isFinishing()) {
            return;
        }

        // Written by the billing callback in initBilling once any purchase is seen.
        boolean isWasIAPurchase = AppContext.getSettings().getBoolean("IS_WAS_IAP");

        if (!isWasIAPurchase) {
            // A fresh listener replaces the previous one on each call; it only records that an ad
            // arrived so it may be slid in later.
            uiAds.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                }
            });

            // Throttle example: a load at time T sets lastAdsLoadTime to T, so a call at T+10 s is
            // skipped and one at T+31 s loads again; a load still in progress also blocks a new
            // one.
            if (!uiAds.isLoading() && System.currentTimeMillis() - lastAdsLoadTime > 30 * 1000) {
                lastAdsLoadTime = System.currentTimeMillis();

                // The load is delayed by 250 ms through the main handler rather than run inline.
                mainHandler.postDelayed(this::loadAd, 250);
            }
        } else {
            uiAds.setVisibility(View.GONE);
        }
    }

    private static void loadInterstitialAd() {
        AdManager.getInstance().loadInterstitial();
    }

    /**
     * Flips between two states: hidden flow with the dark circle background, or visible flow with
     * a transparent background and accent tint.
     */
    private void toggleSettingsPanel() {
        if (uiSettingsFlow.getVisibility() == View.VISIBLE) {
            uiSettingsFlow.setVisibility(View.GONE);

            uiSettingsAction.setBackgroundResource(R.drawable.shape_circle_black_a55);
            uiSettingsAction.clearColorFilter();
        } else {
            // The effect is refreshed before the panel becomes visible, so the settings act on
            // current camera state.
            cameraView.refreshEffect();
            uiSettingsFlow.setVisibility(View.VISIBLE);

            uiSettingsAction.setBackgroundColor(Color.TRANSPARENT);
            uiSettingsAction.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Animates Y from its current value to minus its own height. For example, a 150 px tall view
     * at y 0 ends at y -150, fully above its top edge. The view is made invisible at the end, then
     * the callback clears the stored animator reference.
     */
    private ObjectAnimator slideOutView(final View view, @NonNull final Runnable callback) {
        int height = view.getHeight();
        float y = view.getY();

        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.Y, y, -height);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // These listeners run only if the animation is not cancelled through the cancel helpers,
        // which strip listeners before cancelling.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                callback.run();
            }
        });
        animator.start();

        return animator;
    }

    /**
     * Moves the view back to Y 0 with the short animation time; it becomes visible at start, so it
     * is seen sliding in from wherever it was left.
     */
    private ObjectAnimator slideInView(final View view, @NonNull final Runnable callback) {
        float y = view.getY();

        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.Y, y, 0);
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.run();
            }
        });
        animator.start();

        return animator;
    }

    /**
     * Returns true only if a fragment with that tag existed and was removed; onBackPressed relies
     * on this to decide whether back was consumed.
     */
    private boolean removeFragment(final String tag) {
        // For the chooser tag, the screen is restored before the lookup: ads hidden, settings
        // shown, bar slid in on wide ratio, buttons updated. This runs even when no chooser
        // fragment is present.
        if (EffectChooserFragment.TAG.equals(tag)) {
            hideAds(true);
            uiSettingsContainer.setVisibility(View.VISIBLE);

            if (cameraView.isWideRatio()) {
                cancelSettingsAnimation();
                settingsAnimator = slideInView(uiSettingsBar, this::clearSettingsAnimatorAfterShow);
            }
            effectsOpen = false;
            updateControlsVisibility();
        }

        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);

        if (f != null) {
            // Committed allowing state loss, so removal does not throw if it happens after the
            // activity state was saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
            return true;
        }

        return false;
    }

    /**
     * The three buttons become invisible only when the ratio is square and the chooser is open;
     * every other combination shows them.
     */
    private void updateControlsVisibility() {
        int viewVisibility = cameraView.isSquareRatio() && effectsOpen ? View.INVISIBLE : View.VISIBLE;
        takePhotoBtn.setVisibility(viewVisibility);
        pickPictureBtn.setVisibility(viewVisibility);
        showEffectsBtn.setVisibility(viewVisibility);
    }

    /**
     * Opening the chooser sets effectsOpen, hides settings, slides the settings bar out when it is
     * visible on a wide ratio, and slides the banner in. Other tags just attach the fragment.
     */
    private void showFragment(int layoutId, Fragment fragment, String tag) {
        if (EffectChooserFragment.TAG.equals(tag)) {
            effectsOpen = true;
            uiSettingsContainer.setVisibility(View.INVISIBLE);
            if (cameraView.isWideRatio() && uiSettingsBar.getVisibility() == View.VISIBLE) {
                cancelSettingsAnimation();
                settingsAnimator = slideOutView(uiSettingsBar, this::clearSettingsAnimatorAfterHide);
            }
            showAdsAnimated(true);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Adds the fragment when the tag is not yet present and replaces it otherwise, so one
        // instance per tag stays attached.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            ft.add(layoutId, fragment, tag);
        } else {
            ft.replace(layoutId, fragment, tag);
        }
        ft.commitAllowingStateLoss();
        updateControlsVisibility();
    }

    /**
     * Listeners are removed before cancel, so the cancelled animation's end callback cannot hide
     * the banner or clear a newer animator reference.
     */
    private void cancelAdsAnimation() {
        if (adsAnimator != null) {
            adsAnimator.removeAllListeners();
            adsAnimator.cancel();
            adsAnimator = null;
        }
    }

    /**
     * End callbacks of the ad slide animations; clearing the reference means the next cancel finds
     * nothing running.
     */
    private void clearAdsAnimatorAfterHide() {
        adsAnimator = null;
    }

    private void clearAdsAnimatorAfterShow() {
        adsAnimator = null;
    }

    /**
     * Same role as the ad callbacks above, for the settings bar animator.
     */
    private void clearSettingsAnimatorAfterHide() {
        settingsAnimator = null;
    }

    private void clearSettingsAnimatorAfterShow() {
        settingsAnimator = null;
    }

    private void cancelSettingsAnimation() {
        if (settingsAnimator != null) {
            settingsAnimator.removeAllListeners();
            settingsAnimator.cancel();
            settingsAnimator = null;
        }
    }

    /**
     * Does nothing until an ad has loaded. Otherwise it either slides the banner in, after
     * cancelling any running ad animation, or shows it at once.
     */
    private void showAdsAnimated(boolean animated) {
        if (!adLoaded) {
            return;
        }

        if (animated) {
            cancelAdsAnimation();
            adsAnimator = slideInView(uiAds, this::clearAdsAnimatorAfterShow);
        } else {
            uiAds.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any running ad animation is cancelled before hiding. initAds is then called, so hiding the
     * banner is also when a fresh ad may be requested, subject to its 30 second throttle.
     */
    private void hideAds(boolean animated) {
        cancelAdsAnimation();
        if (animated) {
            adsAnimator = slideOutView(uiAds, this::clearAdsAnimatorAfterHide);
        } else {
            uiAds.setVisibility(View.INVISIBLE);
        }
        initAds();
    }

    /**
     * Tells an attached chooser to reload a pack; nothing happens if the chooser is not shown.
     */
    private void refreshChooserPackage(int packId) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG);

        if (f != null) {
            ((EffectChooserFragment) f).refreshPackage(packId);
        }
    }

    /**
     * Hidden entirely when CameraHelper reports a single camera.
     */
    public void updateSwitchCamVisibility() {
        uiSwitchCam.setVisibility(CameraHelper.hasMultipleCameras() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true if the previous call was under 500 ms ago. The finally block records the time
     * on every call, rejected ones included. Taps at 0, 400 and 800 ms therefore reject both later
     * taps. The first call compares against zero and passes.
     */
    private boolean isDoubleClick() {
        final long time = System.currentTimeMillis();
        try {
            return time - lastClickTime < 500;
        } finally {
            lastClickTime = time;
        }
    }

    private long lastClickTime;


    /**
     * Only SEND, EDIT and VIEW actions are handled; other intents, including a plain launch, are
     * ignored without a message.
     */
    private void handleIncomingIntent(final Intent intent) {
        final String action = intent.getAction();
        if (action != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action))) {
            Uri uri;
            Bundle extras = intent.getExtras();
            // A stream extra, as sent with SEND, takes precedence over the intent data URI.
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uri = extras.getParcelable(Intent.EXTRA_STREAM);
            } else {
                uri = intent.getData();
            }

            // A valid image becomes the current session before EditActivity starts; anything else
            // only shows a toast.
            if (uri != null && BitmapLoader.isValidImageUri(uri)) {
                ImageSessionManager.getInstance().setSession(DimensionsCallback.fromUri(null, uri.toString(), getContentResolver()));
                final Intent i = new Intent(this, EditActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(this, R.string.error_cant_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setAccentTint(ImageView button, boolean on) {
        if (on) {
            button.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        } else {
            button.clearColorFilter();
        }
    }

    /**
     * The callback only ever sets the purchase flag, when any SKU is returned or the result is
     * marked as updated; nothing here clears it.
     */
    private void initBilling() {
        billing = new BillingManager(this);
        billing.setCallback(new BillingHelper.BillingCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onPurchasesChecked(List<String> purchasedSkuList, boolean updated) {
                if (!purchasedSkuList.isEmpty() || updated) {
                    AppContext.getSettings().putString("IS_WAS_IAP", "1");
                }
            }
        });
    }

    /**
     * Any previous capture animation is ended first. The button then rotates a full turn per
     * second, dipping to 90% scale mid-turn, and repeats until stopAnimations ends it.
     */
    private void startCaptureAnimation() {
        stopAnimations();

        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0, 360);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f);

        takePhotoAnimator = ObjectAnimator.ofPropertyValuesHolder(takePhotoBtn, rotation, scaleX, scaleY);
        takePhotoAnimator.setDuration(1000);
        takePhotoAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        takePhotoAnimator.setInterpolator(new LinearInterpolator());
        // The icon is the shutter drawable while spinning and goes back to the camera drawable on
        // cancel or end.
        takePhotoAnimator.addListener(new AnimatorListenerAdapter() {
            private void showShutterIcon() {
                takePhotoBtn.setImageResource(R.drawable.anim_camera_shutter);
            }

            private void showCameraIcon() {
                takePhotoBtn.setImageResource(R.drawable.btn_camera);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showShutterIcon();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                showCameraIcon();
            }

            // Both end overloads restore the icon, so the reset happens whichever one the platform
            // calls.
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                showCameraIcon();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showCameraIcon();
            }
        });
        takePhotoAnimator.start();

        // The circular reveal API exists only from Lollipop, so older devices get the spinning
        // button alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Center example: a 1080x1920 overlay with a 380 px bottom panel gives center (540,
            // 1920 - 190 = 1730), about where the shutter button sits.
            int centerX = uiOverlay.getWidth() >> 1;
            int centerY = uiOverlay.getHeight() - (bottomComponent.getHeight() >> 1);
            // The radius grows from the button's width to twice the overlay height, 3840 px in
            // that example, over 500 ms.
            overlayAnimator = ViewAnimationUtils.createCircularReveal(
                    uiOverlay,
                    centerX,
                    centerY,
                    takePhotoBtn.getWidth(),
                    uiOverlay.getHeight() << 1
            );
            overlayAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    uiOverlay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    uiOverlay.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    uiOverlay.setVisibility(View.INVISIBLE);
                }
            });
            overlayAnimator.setDuration(500);
            overlayAnimator.start();
        }
    }

    /**
     * end() jumps to the final state and fires the end listeners, which restore the camera icon
     * and hide the overlay before the references are dropped.
     */
    private void stopAnimations() {
        if (takePhotoAnimator != null) {
            takePhotoAnimator.end();
            takePhotoAnimator = null;
        }

        if (overlayAnimator != null) {
            overlayAnimator.end();
            overlayAnimator = null;
        }
    }

    /**
     * Separate callbacks for switching and saving; both just re-enable the controls disabled
     * before the action.
     */
    private void enableControlsAfterSwitch() {
        setControlsEnabled(true);
    }

    private void enableControlsAfterSave() {
        setControlsEnabled(true);
    }

    private void setControlsEnabled(boolean enabled) {
        takePhotoBtn.setEnabled(enabled);
        pickPictureBtn.setEnabled(enabled);
        showEffectsBtn.setEnabled(enabled);
        uiSwitchCam.setEnabled(enabled);
        settingsBtn.setEnabled(enabled);
    }

    /**
     * Asks an attached chooser to select the current effect; the flag decides whether hidden packs
     * may be shown in that selection.
     */
    private void updateEffectChooser(boolean allowHiddenPacks) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG);
        if (f != null) {
            ((EffectChooserFragment) f).selectEffect(cameraView.getPIPEffect(), allowHiddenPacks);
        }
    }

    /**
     * Looks up the pack of the current PIP effect. A non-zero pack id that the registry reports as
     * enabled opens the purchase dialog instead of capturing. The buy action throws if the pack
     * cannot be found, otherwise it starts a purchase for its product id.
     */
    private void takePhoto() {
        int packId = EffectRegistry.getInstance().findPackId(cameraView.getPIPEffect());
        if (packId != 0 && AppContext.getPackRegistry().isEnabled(packId)) {
            PurchaseDialog.show2(CameraActivity.this, packId, false, new PurchaseDialog.PurchaseListener() {
                @Override
                public void onWatch() {
                }

                @Override
                public void onBuy() {
                    ContentPack pack = AppContext.getPackRegistry().getPack(packId);
                    if (pack == null) {
                        throw new IllegalArgumentException("Unknown pack");
                    }
                    billing.purchase(CameraActivity.this, pack.getProductId());
                }
            });
        } else {
            // Controls stay disabled until the save starts and onSaveStarted enables them again.
            setControlsEnabled(false);
            cameraView.takePicture();
        }
    }

    /**
     * Sizes the bottom panel to fill the height the preview leaves free. It also stores the
     * following ratio in the ratio button's tag, so each click steps to the next value.
     */
    private void applyPreviewRatio(@NonNull CameraView.PreferPreviewSize ratio) {
        ViewGroup.LayoutParams params = bottomComponent.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int color = R.color.camera_bottombar;
        switch (ratio) {
            case RATIO_SQUARE:
            case RATIO_PSEUDO_SQUARE:
                // Square example: on a 1080x1920 screen with a 100 px top panel the bottom bar
                // gets 1920 - 1080 - 100 = 740 px.
                params.height = metrics.heightPixels - metrics.widthPixels - topPanelHeight;
                color = R.color.camera_bottombar;

                break;
            case RATIO_4_3:
            default:
                // The screen's height to width ratio decides whether the top panel height is
                // subtracted.
                boolean narrow = CameraView.PreferPreviewSize.isNarrowAspect((float) metrics.heightPixels / metrics.widthPixels);
                color = ratio != CameraView.PreferPreviewSize.RATIO_4_3 ? android.R.color.transparent : R.color.camera_bottombar;
                // 4:3 example: 1080 / 3 * 4 = 1440, so 1920 - 1440 - 100 = 380 px, or 480 px when
                // the screen counts as narrow. Integer division truncates the third first.
                params.height = metrics.heightPixels - ((metrics.widthPixels / 3) * 4) - (narrow ? 0 : topPanelHeight);
                break;
        }
        // Other ratios in this branch get a transparent bar, while square and 4:3 keep the solid
        // color.
        bottomComponent.setBackgroundResource(color);
        bottomComponent.setLayoutParams(params);

        CameraView.PreferPreviewSize nextRatio = ratio.nextRatio();
        uiRatio.setImageResource(ratio.drawable);
        uiRatio.setTag(nextRatio);

        updateControlsVisibility();
    }

    private void clearBusyFlag() {
        isBusy = false;
    }

    /**
     * Request code 777 is matched in onRequestPermissionsResult, and also in onActivityResult for
     * the return from system settings.
     */
    @TargetApi(23)
    private void requestStoragePermissions() {
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        }, 777);
    }

    /**
     * Not cancelable, so the only way forward is the positive button. It opens this app's system
     * settings page with request code 777, and onActivityResult checks the permissions again when
     * the user returns.
     */
    private void showPermissionDeniedDialog() {
        MessageDialogFragment fragment = MessageDialogFragment.newInstanceFromResIds(0, R.string.error_need_set_app_permissions, R.string.common_ok, 0);
        fragment.setListener(new MessageDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 777);
            }
        });
        fragment.setCancelable(false);
        fragment.showDialog(this);
    }

    /**
     * The cast holds because initBilling always assigns a BillingManager.
     */
    @Override
    public BillingManager getBillingManager() {
        return (BillingManager) billing;
    }

    /**
     * The double-click guard applies to every button, so two different buttons tapped within 500
     * ms also count as a double click.
     */
    @Override
    public void onClick(View v) {
        if (isDoubleClick()) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.btn_show_effects:
                showFragment(R.id.effect_chooser_frame_layout, EffectChooserFragment.newInstance(cameraView.getPIPEffect()), EffectChooserFragment.TAG);
                break;
            case R.id.btn_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_take_photo:
                takePhoto();
                break;
            case R.id.btn_gallery:
                intent = new Intent(this, RecentActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_pick_picture:
                GalleryPicker.pick(this, 778, false);
                break;
            case R.id.flip_vertical:
                cameraView.toggleHorizontalFlip();
                break;
            case R.id.flip_horizontal:
                cameraView.toggleVerticalFlip();
                break;
            // Controls stay disabled until the camera view runs the completion callback.
            case R.id.switch_cam:
                setControlsEnabled(false);
                cameraView.switchCamera(this::enableControlsAfterSwitch);
                break;
            case R.id.settings_action:
                toggleSettingsPanel();
                break;
            // Applies the ratio stored in the tag; the new layout follows through
            // onPreviewSizePreferred.
            case R.id.ratio:
                CameraView.PreferPreviewSize previewSize = (CameraView.PreferPreviewSize) uiRatio.getTag();
                cameraView.setPreviewRatio(previewSize);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this ordering is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera);
        // Binding must precede any use of the annotated fields; billing and the handler come right
        // after, before callbacks can arrive.
        ButterKnife.bind(this);

        initBilling();

        mainHandler = new com.thread.handler.util.MainThreadHandler();

        uiSwitchCam.setVisibility(View.GONE);

        // Without permissions the camera view stays hidden and the intent is deferred until the
        // permission result or the return from settings.
        if (!App.hasPermissions()) {
            requestStoragePermissions();
        } else {
            View root = findViewById(android.R.id.content);
            // The listener removes itself and shows the camera view just before the first draw;
            // returning false skips that one draw pass.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    cameraView.setVisibility(View.VISIBLE);
                    return false;
                }
            });

            updateSwitchCamVisibility();

            // Only a fresh start handles the intent, so a recreated activity does not open the
            // same image twice.
            if (savedInstanceState == null) {
                handleIncomingIntent(getIntent());
            }
        }

        // Starts transparent and is faded in by onCameraReady on the first ready event.
        bottomComponent.setAlpha(0f);
        AdManager.getInstance().initInterstitial(this);

        uiBlurState.setOnSeekBarChangeListener(this);
        uiBlurState.setVisibility(View.GONE);

        updateControlsVisibility();

        PreviewLoader.getInstance().start();
    }

    /**
     * The current filter id is saved before teardown so it can be read back later under that
     * settings key.
     */
    @Override
    protected void onDestroy() {
        App.getSettings().putInt("CURRENT_FILTER", cameraView.getFilterId());
        super.onDestroy();

        if (billing != null) {
            billing.release();
        }
    }

    /**
     * The camera is released on every pause and resumed in onResume when permissions are present.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
    }

    /**
     * Only request code 777 with at least one result is handled. A single denial shows the
     * settings dialog and skips showing the camera. Otherwise the camera view appears and the
     * deferred intent is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 777 && grantResults.length > 0) {
            boolean needShowPermissionsDeniedDialog = false;

            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    needShowPermissionsDeniedDialog = true;
                    showPermissionDeniedDialog();
                    break;
                }
            }

            if (!needShowPermissionsDeniedDialog) {
                cameraView.setVisibility(View.VISIBLE);
                handleIncomingIntent(getIntent());
            }

            updateSwitchCamVisibility();
        }
    }

    /**
     * Leftover capture animations are ended here, so returning from the share screen shows the
     * plain camera icon and a hidden overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopAnimations();

        if (App.hasPermissions()) {
            if (cameraView != null) {
                cameraView.resume();
            }
        }

        if (billing != null) {
            if (billing.isReady()) {
                billing.queryPurchases();
            }
        }

        // An interstitial load is scheduled one second after every resume.
        mainHandler.postDelayed(CameraActivity::loadInterstitialAd, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sound player lives from onStart to onStop and is released there.
        cameraView.initSoundPlayer();
    }

    @Override
    protected void onStop() {
        cameraView.releaseSoundPlayer();

        // The settings panel is closed on stop, so it is not open when the activity returns.
        if (uiSettingsFlow.getVisibility() == View.VISIBLE) {
            toggleSettingsPanel();
        }

        super.onStop();
    }

    /**
     * Code 777 is the return from app settings; permissions are checked again and requested once
     * more if still missing. Code 778 is the gallery pick, which follows the same open-for-editing
     * path as a shared image.
     */
    @Override
    @TargetApi(16)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 777) {
            if (App.hasPermissions()) {
                cameraView.setVisibility(View.VISIBLE);
                handleIncomingIntent(getIntent());
            } else {
                requestStoragePermissions();
            }
        } else if (requestCode == 778 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && BitmapLoader.isValidImageUri(uri)) {
                ImageSessionManager.getInstance().setSession(DimensionsCallback.fromUri(null, uri.toString(), getContentResolver()));
                final Intent i = new Intent(this, EditActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(this, R.string.error_cant_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back closes, in order, the pack info fragment, then the chooser, then the settings panel;
     * only when none of them is open does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        if (removeFragment(PackInfoFragment.PACK_INFO_TAG)) {
            // After pack info closes, the chooser is told to reselect the current effect with
            // hidden packs allowed.
            updateEffectChooser(true);
            return;
        }

        if (removeFragment(EffectChooserFragment.TAG)) {
            return;
        }

        if (uiSettingsFlow.getVisibility() == View.VISIBLE) {
            toggleSettingsPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPreviewSizePreferred(@NonNull CameraView.PreferPreviewSize ratio) {
        // Posted through the bottom panel, so the layout change runs on the UI thread whichever
        // thread the camera view reported from.
        bottomComponent.post(() -> applyPreviewRatio(ratio));
    }

    @Override
    public void onEffectApplied(int effectId) {
        cameraView.setPipEffect(effectId);
    }

    @Override
    public void onEffectPurchaseRequested(int packId) {
        showFragment(R.id.package_info_frame_layout, PackInfoFragment.newInstance(packId),
                PackInfoFragment.PACK_INFO_TAG);
    }

    /**
     * When the removed pack owns the current effect, the effect is reset and the chooser reselects
     * without hidden packs; the pack info fragment is then shown in every case.
     */
    @Override
    public void onPackRemoved(int packId) {
        if (EffectRegistry.getInstance().findPackId(cameraView.getPIPEffect()) == packId) {
            cameraView.resetPipEffect();
            updateEffectChooser(false);
        }
        onEffectPurchaseRequested(packId);
    }

    @Override
    public void onSelectedEffectReclicked() {
        removeFragment(EffectChooserFragment.TAG);
    }

    @Override
    public void onPackageReady() {
        removeFragment(PackInfoFragment.PACK_INFO_TAG);
    }

    @Override
    public void onPackInstalled(int packId) {
        removeFragment(PackInfoFragment.PACK_INFO_TAG);
        refreshChooserPackage(packId);
    }

    /**
     * Volume keys are consumed on both down and up so the volume does not change; a photo is taken
     * only on key up, giving one capture per press.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                takePhoto();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Ends the spinning shutter and the reveal, restoring the icon and hiding the overlay.
     */
    @Override
    public void onCaptureFailed(String reason) {
        stopAnimations();
        setControlsEnabled(false);
    }

    /**
     * Re-enabling is posted to the main handler. ShareActivity then receives the save key under
     * the extra it reads.
     */
    @Override
    public void onSaveStarted(String saveKey) {
        mainHandler.post(this::enableControlsAfterSave);

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("key.bg.saving", saveKey);
        startActivity(intent);
    }

    @Override
    public void onPictureReady() {
    }

    @Override
    public void onCaptureStarted() {
        startCaptureAnimation();
    }

    /**
     * Restores the effect stored under LATEST_PIP when it differs from the current one and its
     * pack is known. Otherwise the current effect is reset when its pack is not purchased.
     * Example: current 5, stored 9 with no pack found and pack of 5 not purchased, so the effect
     * is reset.
     */
    @Override
    public void onCameraReady() {
        int pipId = cameraView.getPIPEffect();
        int latest = App.getSettings().getInt("LATEST_PIP");
        if (pipId != latest) {
            ContentPack pack = AppContext.getPackRegistry().getPack(latest);
            if (pack != null) {
                cameraView.setPipEffect(latest);
            } else if (!PipEffectPackManager.isPackPurchased(pipId)) {
                cameraView.resetPipEffect();
            }
        } else {
            if (!PipEffectPackManager.isPackPurchased(pipId)) {
                cameraView.resetPipEffect();
            }
        }

        // Maps the radius back to seek bar progress: radius 10 with a maximum progress of 100
        // gives 10 / 25 * 100 = 40.
        float progress = cameraView.getBlurRadius() / 25f * uiBlurState.getMaxProgress();
        uiBlurState.setProgress((int) progress);
        uiBlurState.setVisibility(View.VISIBLE);

        // The fade-in and the first ad setup happen on the first ready event only.
        if (!introShown) {
            introShown = true;
            cameraView.animate().alpha(1f).setDuration(1000);
            bottomComponent.animate().alpha(1f).setDuration(1000);

            initAds();
        }
    }

    /**
     * Only the first error within a one second window shows a dialog. The busy flag is cleared by
     * a delayed post, so an error 1.2 s later shows another.
     */
    @Override
    public void onCameraError(String reason) {
        if (isBusy) {
            return;
        }

        isBusy = true;
        mainHandler.post(this::showCameraErrorDialog);
        mainHandler.postDelayed(this::clearBusyFlag, 1000);
    }

    /**
     * The flip buttons are tinted from the state the camera view reports rather than toggled
     * locally, so they always match the camera.
     */
    @Override
    public void onFlipStateChanged(boolean flipX, boolean flipY) {
        setAccentTint(uiFlipH, flipX);
        setAccentTint(uiFlipV, flipY);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekerBar seekBar) {
    }

    /**
     * Linear map to the 0..25 radius: progress 50 of a maximum of 100 gives 12.5. This runs for
     * programmatic changes too, such as the setProgress in onCameraReady.
     */
    @Override
    public void onProgressChanged(VerticalSeekerBar seekBar, int progress, boolean fromUser) {
        float radius = 25f * (progress / (float) seekBar.getMaxProgress());
        cameraView.setBlurRadius(radius);
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekerBar seekBar) {
    }
}
