/*
 * Opens the current session photo in EditPhotoView, and only once the view has been laid out does
 * it apply the last or a random effect. Toolbar clicks go through onClick to flips, the
 * move-inside toggle, saving, or one of three tagged panel fragments: backgrounds, effect chooser
 * and pack info. Each panel is added, replaced or removed by tag. The view's callbacks keep the
 * button tints, the blur bar and a progress dialog in step. Saving first checks the effect's pack,
 * and a finished save opens ShareActivity and closes this screen.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlevia.photostudio.billing.base.BillingHelper;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.DialogHelper;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera.helpers.PipEffectPackManager;
import com.ixlevia.pipcamera.ui.components.EditPhotoView;
import com.ixlevia.pipcamera.ui.components.PurchaseDialog;
import com.ixlevia.pipcamera.ui.components.SpinnerDialog;
import com.ixlevia.pipcamera.ui.components.VerticalSeekerBar;
import com.ixlevia.pipcamera.ui.fragments.BackgroundsFragment;
import com.ixlevia.pipcamera.ui.fragments.EffectChooserFragment;
import com.ixlevia.pipcamera.ui.fragments.PackInfoFragment;
import com.ixlevia.pipcamera_ce.R;

import java.io.Serializable;

/**
 * Shows the photo of the current image session inside a PIP effect, lets the user change blur,
 * flips, background and effect, and saves the result, which then opens in ShareActivity.
 */
public class EditActivity
        extends AppCompatActivity
        implements
                View.OnClickListener,
                EditPhotoView.EditPhotoListener,
                BackgroundsFragment.BackgroundsListener,
                VerticalSeekerBar.OnSeekBarChangeListener,
                EffectChooserFragment.EffectChooserListener,
                PackInfoFragment.PackStateListener {
    /**
     * Tag under which the backgrounds panel is found again for toggling, the back key and gallery
     * results.
     */
    private static final String BACKGROUNDS_TAG = "backgrounds";

    /**
     * This field and the views below are filled by ButterKnife.bind in onCreate through
     * EditActivity_ViewBinding. They are not private so that class can assign them.
     */
    @BindColor(R.color.colorAccent_Light)
    int colorAccent;

    @BindView(R.id.edit_photo_view)
    EditPhotoView editPhotoView;
    @BindView(R.id.settings_blur)
    VerticalSeekerBar uiBlurState;
    @BindView(R.id.flip_horizontal)
    TextView uiFlipH;
    @BindView(R.id.flip_vertical)
    TextView uiFlipV;
    @BindView(R.id.move_inside)
    TextView uiMoveInside;
    @BindView(R.id.btn_backgrounds)
    TextView uiBackgrounds;

    /**
     * Non-null only while a loading dialog is on screen, which keeps onLoadingStarted from
     * stacking a second dialog.
     */
    private SpinnerDialog progressDialog;
    /**
     * Created on the first purchase attempt and released in onDestroy.
     */
    private BillingHelper billing;

    private void setAccentTint(TextView button, boolean on) {
        button.setTextColor(on ? colorAccent : Color.WHITE);
    }

    /**
     * Returns whether a fragment with the tag was found, which lets callers chain closes, as
     * onBackPressed does. commitAllowingStateLoss does not throw when the activity state has
     * already been saved, where commit would.
     */
    private boolean removeFragment(final String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);

        if (f != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
            return true;
        }

        return false;
    }

    /**
     * Adds the fragment when none carries the tag yet; otherwise it replaces whatever the
     * container holds.
     */
    private void showFragment(int layoutId, Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            ft.add(layoutId, fragment, tag);
        } else {
            ft.replace(layoutId, fragment, tag);
        }
        ft.commitAllowingStateLoss();
    }

    private void showEffectChooser() {
        // The backgrounds panel is closed first, and the chooser opens with the current effect
        // marked.
        removeFragment(BACKGROUNDS_TAG);
        showFragment(R.id.effect_chooser_frame_layout, EffectChooserFragment.newInstance(editPhotoView.getPIPEffectId()), EffectChooserFragment.TAG);
    }

    private void toggleBackgrounds() {
        // A second tap closes an open backgrounds panel. Otherwise the effect chooser is closed
        // and the panel opens with the current background path selected.
        if (!removeFragment(BACKGROUNDS_TAG)) {
            removeFragment(EffectChooserFragment.TAG);
            showFragment(R.id.backgrounds_frame_layout, BackgroundsFragment.newInstance(this, editPhotoView.getBlurBGPhotoPath()), BACKGROUNDS_TAG);
        }
    }

    private void toggleMoveInside() {
        // The tint follows the new touch-area state, so it shows whether drags now move the photo
        // inside the mask.
        boolean inside = !editPhotoView.isTouchPipAreaInside();
        editPhotoView.setTouchPipAreaInside(inside);
        setAccentTint(uiMoveInside, inside);

        // The hint on moving the photo inside the mask is shown the first time only.
        if (inside && !App.getSettings().getBoolean("IS_SHOWN_LAYERS_HELP")) {
            App.getSettings().putInt("IS_SHOWN_LAYERS_HELP", 1);
            DialogHelper.createHintDialog(this);
        }
    }

    /**
     * As the camera's shutter does, an effect of a paid pack shows the purchase dialog instead of
     * saving.
     */
    private void save() {
        // A pack id of 0 skips the purchase check and saves at once.
        int packId = EffectRegistry.getInstance().findPackId(editPhotoView.getPIPEffectId());
        if (packId != 0 && AppContext.getPackRegistry().isEnabled(packId)) {
            PurchaseDialog.show2(this, packId, false, new PurchaseDialog.PurchaseListener() {
                @Override
                public void onWatch() {
                }

                @Override
                public void onBuy() {
                    // The pack is looked up when Buy is tapped, so a pack that is no longer
                    // registered fails here.
                    ContentPack pack = AppContext.getPackRegistry().getPack(packId);
                    if (pack == null) {
                        throw new IllegalArgumentException("Unknown pack");
                    }
                    // A single BillingManager serves every purchase attempt of this screen.
                    if (billing == null) {
                        billing = new BillingManager(EditActivity.this);
                    }
                    billing.purchase(EditActivity.this, pack.getProductId());
                }
            });
        } else {
            // The result comes back through onPhotoSaved or onError.
            editPhotoView.savePicture();
        }
    }

    /**
     * The editor closes with the saved picture: the operations queued for the session photo stay
     * queued, so a second save here would apply the effect twice.
     */
    private void openShareScreen(PhotoPath path) {
        Intent intent = new Intent(this, ShareActivity.class);
        // Cast so the extra is stored as Serializable; ShareActivity reads it back with
        // getSerializableExtra.
        intent.putExtra("PHOTO_PATH", (Serializable) path);
        startActivity(intent);
        // Finishing removes the editor from the back stack, so back from the share screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        ButterKnife.bind(this);

        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(true);
        // Without a decoded session photo the screen shows an error and closes, and the return
        // keeps the rest of setup from running on a null bitmap.
        if (photo == null || photo.getBitmap() == null) {
            Toast.makeText(this, R.string.error_cant_open_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        uiBlurState.setOnSeekBarChangeListener(this);

        // The listener must be set before the bitmap, which reports the blur radius at once.
        editPhotoView.setListener(this);
        editPhotoView.setImageBitmap(photo.getBitmap());

        // On recreation the view restores its own effect.
        if (savedInstanceState == null) {
            // A value of -1 means no effect has been stored yet.
            int pip = App.getSettings().getInt("LATEST_PIP");
            // The last used effect when its pack is installed, else a random one.
            final int effectId = (pip != -1 && PipEffectPackManager.isPackPurchased(pip)) ? pip : EffectRegistry.randomEffectId();
            // The effect takes hold only once the view has its size, so it is set after layout.
            editPhotoView.post(() -> {
                editPhotoView.setNewEffect(effectId);
                editPhotoView.animateUntilReady();
            });
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment restored after recreation has lost the listener given to newInstance.
        if (fragment instanceof BackgroundsFragment) {
            ((BackgroundsFragment) fragment).setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that is still showing before the window goes away.
        onLoadingFinished();
        super.onDestroy();

        // The billing connection exists only if a purchase was attempted.
        if (billing != null) {
            billing.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 779 is the request code onOpenGallery passes to GalleryPicker, and only a successful
        // pick that carries data is handled.
        if (requestCode == 779 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && BitmapLoader.isValidImageUri(uri)) {
                // The picked image is kept by its content URI alone, with no file path.
                PhotoPath pp = PhotoPath.create(null, uri.toString());
                editPhotoView.setPIPBackground(pp);

                // When the backgrounds panel is open, it marks the picked image as selected.
                Fragment f = getSupportFragmentManager().findFragmentByTag(BACKGROUNDS_TAG);
                if (f != null) {
                    ((BackgroundsFragment) f).selectPath(pp);
                }
            } else {
                Toast.makeText(this, R.string.error_cant_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes pack info, then the effect chooser, then the backgrounds, before leaving.
        if (!removeFragment(PackInfoFragment.PACK_INFO_TAG) && !removeFragment(EffectChooserFragment.TAG)
                && !removeFragment(BACKGROUNDS_TAG)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.btn_show_effects:
                showEffectChooser();
                break;
            case R.id.btn_backgrounds:
                toggleBackgrounds();
                break;
            case R.id.flip_horizontal:
                editPhotoView.toggleHorizontalFlip();
                break;
            case R.id.flip_vertical:
                editPhotoView.toggleVerticalFlip();
                break;
            case R.id.move_inside:
                toggleMoveInside();
                break;
            case R.id.btn_save:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadingStarted() {
        // Repeated starts reuse the dialog that is already shown.
        if (progressDialog == null) {
            progressDialog = new SpinnerDialog(this);
            progressDialog.show();
        }
    }

    @Override
    public void onLoadingFinished() {
        // Safe to call repeatedly, and onDestroy relies on that.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Save was pressed while no effect is shown: the user is asked to choose one.
     */
    @Override
    public void onNoEffectToSave() {
        showEffectChooser();
    }

    @Override
    public void onPreviewModeChanged(boolean enabled) {
    }

    @Override
    public void onBlurRadiusChanged(float newRadius) {
        // A radius on the 0 to 25 scale onto the seek bar, as the camera screen maps it.
        float progress = newRadius / 25f * uiBlurState.getMaxProgress();
        uiBlurState.setProgress((int) progress);
    }

    @Override
    public void onHasBackgroundChanged(boolean hasBackground) {
        // True while a separate background picture is loaded.
        setAccentTint(uiBackgrounds, hasBackground);
    }

    /**
     * The picture was saved; called on the processing thread.
     */
    @Override
    public void onPhotoSaved(PhotoPath savedPath) {
        // Starting the share screen and finishing must happen on the UI thread.
        runOnUiThread(() -> openShareScreen(savedPath));
    }

    @Override
    public void onFlipStateChanged(boolean flipX, boolean flipY) {
        setAccentTint(uiFlipH, flipX);
        setAccentTint(uiFlipV, flipY);
    }

    @Override
    public void onError(Exception e) {
        // Errors can arrive from the processing thread, so the toast is posted to the UI thread
        // and the editor stays open.
        runOnUiThread(() -> Toast.makeText(this, R.string.error_cant_save_file, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onBackgroundSelected(PhotoPath path) {
        editPhotoView.setPIPBackground(path);
    }

    @Override
    public void onOpenGallery() {
        // The result arrives in onActivityResult under the same request code.
        GalleryPicker.pick(this, 779, false);
    }

    /**
     * Tapping the selected background closes the panel.
     */
    @Override
    public boolean isPanelOpen() {
        return false;
    }

    @Override
    public void onEffectPurchaseRequested(int packId) {
        showFragment(R.id.package_info_frame_layout, PackInfoFragment.newInstance(packId),
                PackInfoFragment.PACK_INFO_TAG);
    }

    @Override
    public void onEffectApplied(int effectId) {
        // Applied immediately while the chooser stays open; re-tapping the selected effect closes
        // it.
        editPhotoView.setNewEffect(effectId);
    }

    @Override
    public void onPackageReady() {
        removeFragment(PackInfoFragment.PACK_INFO_TAG);
    }

    @Override
    public void onSelectedEffectReclicked() {
        removeFragment(EffectChooserFragment.TAG);
    }

    @Override
    public void onPackInstalled(int packId) {
        removeFragment(PackInfoFragment.PACK_INFO_TAG);
        // An open chooser refreshes that pack so its effects show as installed.
        Fragment f = getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG);
        if (f != null) {
            ((EffectChooserFragment) f).refreshPackage(packId);
        }
    }

    @Override
    public void onPackRemoved(int packId) {
        // The current effect of a removed pack gives way to a random one.
        if (EffectRegistry.getInstance().findPackId(editPhotoView.getPIPEffectId()) == packId) {
            editPhotoView.setNewEffect(EffectRegistry.randomEffectId());
        }
        onEffectPurchaseRequested(packId);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekerBar seekBar) {
    }

    @Override
    public void onProgressChanged(VerticalSeekerBar seekBar, int progress, boolean fromUser) {
        // The division is done in float, because int division would give 0 below the maximum; for
        // example, progress 50 of 100 gives a radius of 12.5, the inverse of onBlurRadiusChanged.
        float radius = 25f * (progress / (float) seekBar.getMaxProgress());
        editPhotoView.setBlurRadius(radius);
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekerBar seekBar) {
    }
}
