/*
 * Robolectric tests that drive CameraActivity as StartApp starts it: taking photos with the
 * shutter button and the volume key, a save that fails, saving the original with a square crop,
 * the ratio, blur, flip and switch controls, permission and camera-failure dialogs, and the effect
 * chooser. Settings are written through App.getSettings before start, so the activity reads them
 * when it is created. The click and sleep helpers use real time for the wall-clock double-tap
 * guard and the app's own threads. savedPhotos polls the media store until the background save
 * ends. The JpegCamera shadow stands in for the device's takePicture where a test needs a
 * full-size JPEG.
 */
package com.ixlevia.pipcamera;

import static com.ixlevia.pipcamera.StartApp.frames;
import static com.ixlevia.pipcamera.StartApp.idle;
import static com.ixlevia.pipcamera.StartApp.start;
import static com.ixlevia.pipcamera.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.ui.activities.CameraActivity;
import com.ixlevia.pipcamera.ui.activities.ShareActivity;
import com.ixlevia.pipcamera.ui.components.CameraView;
import com.ixlevia.pipcamera.ui.components.VerticalSeekerBar;
import com.ixlevia.pipcamera.ui.fragments.EffectChooserFragment;
import com.ixlevia.pipcamera_ce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2-4 through CameraActivity as the app starts it (setup in StartApp). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraJobsTest {

    @Test
    public void shutterAndVolumeKeySaveEffectPhotosAndOpenShare() {
        // The shutter sound is left on, so the two shots below must count two clicks.
        App.getSettings().setBoolean("CAMERA_SILENT", false);
        ActivityController<CameraActivity> controller = start(2, true);
        CameraActivity activity = controller.get();
        activity.findViewById(R.id.btn_take_photo).performClick();
        assertShareOpened(activity);
        assertEquals(1, savedPhotos(1).size());

        // back from the share screen
        controller.pause().resume();
        idle(500);
        frames(activity, 2);
        // A volume-down press and release takes a photo just as the shutter button does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertShareOpened(activity);
        // Both saves are checked: each is named pipcamera_*.jpg and stored in a PIPCamera folder.
        for (File file : savedPhotos(2)) {
            assertTrue(file.getName(), file.getName().startsWith("pipcamera_") && file.getName().endsWith(".jpg"));
            assertEquals("PIPCamera", file.getParentFile().getName());
            Bitmap photo = BitmapFactory.decodeFile(file.getPath());
            // the 640x480 frame, turned upright by the camera's 90 degrees, with the effect on it:
            // the sharp picture in the mask window, the effect's frame layer in the corner
            assertEquals(480, photo.getWidth());
            assertEquals(640, photo.getHeight());
            // Strong contrast at 228,308, inside the sharp mask window, and almost none at the
            // corner, which the effect's frame layer covers.
            assertTrue(StartApp.contrast(photo, 228, 308) > 30);
            assertTrue(StartApp.contrast(photo, 0, 0) < 10);
        }
        // One click for each of the two shots.
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void shotWhoseWorkingCopyCannotBeWrittenFailsAndLeavesTheSessionPhoto() throws Exception {
        CameraActivity activity = start(2, true).get();
        // the picture the editor last held is still the session photo
        File picked = new File(activity.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 80x60 JPEG that is then made the session photo.
            StartApp.picture(80, 60).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageSessionManager.getInstance().setPhoto(DimensionsCallback.create(picked.getPath(), null, activity.getContentResolver()));
        // the cache folder takes no working copy
        File cache = activity.getCacheDir();
        // The cache folder is moved away and a plain file takes its path, so nothing can be
        // written inside it. The assert checks that both steps succeeded.
        assertTrue(cache.renameTo(new File(cache.getParentFile(), "cache.old")) && cache.createNewFile());

        activity.findViewById(R.id.btn_take_photo).performClick();
        // The key of the background save, which the share intent carries.
        String key = shadowOf(activity).getNextStartedActivity().getStringExtra("key.bg.saving");
        waitFor(() -> App.getInstance().getPhotoResultCache().hasFailed(key));
        assertTrue(App.getInstance().getPhotoResultCache().hasFailed(key));
        // The failed shot must leave the file of the session photo in place.
        assertTrue(picked.exists());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void saveOriginalTakesThePictureAndSquareRatioCropsIt() {
        App.getSettings().setBoolean("SAVE_ORIGINAL", true);
        // The stored ratio is the enum ordinal plus one.
        App.getSettings().setInt("LATEST_RATIO", CameraView.PreferPreviewSize.RATIO_SQUARE.ordinal() + 1);
        CameraActivity activity = start(2, true).get();
        activity.findViewById(R.id.btn_take_photo).performClick();
        // Reads the view's private camera field. If the shot asked for autofocus, it is answered
        // as successful so the picture is taken.
        Camera device = ReflectionHelpers.getField(activity.findViewById(R.id.camera_view), "camera");
        if (shadowOf(device).hasRequestedAutoFocus()) {
            shadowOf(device).invokeAutoFocusCallback(true, device);
        }
        assertShareOpened(activity);
        Bitmap photo = BitmapFactory.decodeFile(savedPhotos(1).get(0).getPath());
        // the camera's 1280x960 picture, upright and cropped square
        assertEquals(960, photo.getWidth());
        assertEquals(960, photo.getHeight());
    }

    @Test
    public void controlsChangeRatioFlipsBlurPanelAndCamera() {
        CameraActivity activity = start(2, true).get();
        CameraView camera = activity.findViewById(R.id.camera_view);
        // Each tap moves the ratio on: wide, then square, then back to the default.
        click(activity, R.id.ratio);
        assertTrue(camera.isWideRatio());
        click(activity, R.id.ratio);
        assertTrue(camera.isSquareRatio());
        click(activity, R.id.ratio);
        assertFalse(camera.isWideRatio() || camera.isSquareRatio());

        View blur = activity.findViewById(R.id.settings_blur);
        assertEquals(View.VISIBLE, blur.getVisibility());
        // A drag on the blur slider from its bottom edge up to 90% of its height gives a radius of
        // about 2.5, within 0.3.
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, blur.getHeight(), 0));
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, blur.getHeight() * 0.9f, 0));
        assertEquals(2.5f, camera.getBlurRadius(), 0.3f);

        click(activity, R.id.settings_action);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_flow).getVisibility());
        // Each flip button's tap is checked through a colour filter on the other flip button, as
        // the asserts read them.
        click(activity, R.id.flip_vertical);
        assertNotNull(((ImageView) activity.findViewById(R.id.flip_horizontal)).getColorFilter());
        click(activity, R.id.flip_horizontal);
        assertNotNull(((ImageView) activity.findViewById(R.id.flip_vertical)).getColorFilter());
        // Back closes the settings panel.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_flow).getVisibility());

        // CAMERA_INDEX starts at the front camera (1); switching wraps to the back one
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_cam).getVisibility());
        // With the index at 1, the front camera is the one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.switch_cam);
        // the switch is posted to the main looper
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void ratioChangeEndsWhenTheScreenPausesDuringIt() {
        ActivityController<CameraActivity> controller = start(2, true);
        CameraActivity activity = controller.get();
        // The ratio is tapped directly here, so the test first waits out the 500 ms double-tap
        // guard itself.
        sleep(510);
        activity.findViewById(R.id.ratio).performClick();
        // left before the new parameters are applied (100 ms later), then back
        controller.pause();
        idle(500);
        controller.resume();
        idle(500);
        // After the pause, one more tap must still step on to square, so the interrupted change
        // had to end.
        click(activity, R.id.ratio);
        assertTrue(((CameraView) activity.findViewById(R.id.camera_view)).isSquareRatio());
    }

    @Test
    public void blurSliderTellsTouchesFromUpdates() {
        VerticalSeekerBar blur = start(2, true).get().findViewById(R.id.settings_blur);
        List<Boolean> fromUser = new ArrayList<>();
        blur.setOnSeekBarChangeListener(new VerticalSeekerBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(VerticalSeekerBar seekerBar) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekerBar seekerBar) {
            }

            @Override
            public void onProgressChanged(VerticalSeekerBar seekerBar, int progress, boolean user) {
                // Records the fromUser flag of each change in the order the changes came.
                fromUser.add(user);
            }
        });
        // A touch counts as coming from the user, and setProgress does not; the expected list is
        // true, then false.
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, blur.getHeight() / 2f, 0));
        blur.setProgress(90);
        assertEquals(Arrays.asList(true, false), fromUser);
    }

    @Test
    public void storedSettingsAreReadBack() {
        // Silent shutter, grid on and effect 3004 are stored before the activity is created.
        App.getSettings().setBoolean("CAMERA_SILENT", true);
        App.getSettings().setBoolean("IS_GRID_ENABLED", true);
        App.getSettings().putInt("LATEST_PIP", 3004);
        ActivityController<CameraActivity> controller = start(1, true);
        CameraActivity activity = controller.get();
        CameraView camera = activity.findViewById(R.id.camera_view);
        assertEquals(3004, camera.getPIPEffect());
        // Started with 1, the camera switch button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.switch_cam).getVisibility());
        Bitmap withGrid = draw(camera);

        App.getSettings().setBoolean("IS_GRID_ENABLED", false);
        // Pausing and resuming makes the activity read the grid setting again.
        controller.pause().resume();
        idle(500);
        frames(activity, 3);
        Bitmap withoutGrid = draw(camera);
        // the grid lines are all that changed: the thirds of the preview
        int third = camera.getWidth() / 3;
        int changed = 0;
        for (int y = 0; y < camera.getHeight(); y += 4) {
            for (int x = 0; x < camera.getWidth(); x++) {
                if (withGrid.getPixel(x, y) != withoutGrid.getPixel(x, y)) {
                    changed++;
                    assertTrue(x + "," + y, Math.abs(x - third) <= 2 || Math.abs(x - 2 * third) <= 2 || isRowOfGrid(withGrid, withoutGrid, y));
                }
            }
        }
        assertTrue(changed > 0);

        activity.findViewById(R.id.btn_take_photo).performClick();
        savedPhotos(1);
        // Silent mode plays no shutter click.
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void cameraFailureAndDeniedPermissionsShowTheirDialogs() {
        // Started with 0, the activity shows a dialog fragment tagged "a".
        CameraActivity noCamera = start(0, true).get();
        idle(100);
        assertNotNull(noCamera.getSupportFragmentManager().findFragmentByTag("a"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        CameraActivity denied = start(2, false).get();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Both requested permissions are answered as denied.
        denied.onRequestPermissionsResult(777, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button must open the app details settings for this package. The loop skips
        // other started intents until that one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings;
        do {
            settings = shadowOf(denied).getNextStartedActivity();
        } while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertNotNull(settings);
        assertEquals("package:" + denied.getPackageName(), settings.getDataString());
    }

    @Test
    public void chooserListsPacksAppliesAndRemembersEffectAndCloses() {
        CameraActivity activity = start(2, true).get();
        click(activity, R.id.btn_show_effects);
        EffectChooserFragment chooser = (EffectChooserFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EffectChooserFragment.TAG);
        View root = chooser.getView();
        RecyclerView packs = root.findViewById(R.id.packages_list);
        RecyclerView effects = root.findViewById(R.id.effects_list);
        // The chooser lists 7 packs, and the selected pack shows 7 effects.
        assertEquals(7, packs.getAdapter().getItemCount());
        assertEquals(7, effects.getAdapter().getItemCount());
        CameraView camera = activity.findViewById(R.id.camera_view);
        // Takes an effect other than the current one, so applying it is visible.
        int effect = camera.getPIPEffect() == 3002 ? 3003 : 3002;
        // Waits until that effect's preview bitmap is rendered.
        waitFor(() -> ((ImageView) effects.findViewById(effect)).getDrawable() instanceof BitmapDrawable);
        ImageView preview = effects.findViewById(effect);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);

        // The first tap applies the effect and stores it as LATEST_PIP. A second tap on the same
        // effect closes the chooser.
        preview.performClick();
        idle(100);
        assertEquals(effect, camera.getPIPEffect());
        assertEquals(effect, App.getSettings().getInt("LATEST_PIP"));
        preview.performClick();
        idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG));

        click(activity, R.id.btn_show_effects);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG));
        // Back also closes the chooser.
        activity.onBackPressed();
        idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG));
    }

    /** A tap as the user makes it, after the 500 ms double-tap guard (it reads the wall clock). */
    static void click(CameraActivity activity, int id) {
        // 510 ms passes the 500 ms guard. The 600 ms idle lets the work the tap posted run.
        sleep(510);
        activity.findViewById(id).performClick();
        idle(600);
    }

    /** Real time, for the app's own threads. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    private static boolean isRowOfGrid(Bitmap a, Bitmap b, int y) {
        int same = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            same += a.getPixel(x, y) == b.getPixel(x, y) ? 1 : 0;
        }
        // A row counts as a grid row when fewer than a tenth of its pixels are unchanged, e.g.
        // under 72 of 720.
        return same < a.getWidth() / 10;
    }

    static void assertShareOpened(CameraActivity activity) {
        // The share screen must be the next activity started, with a save key in the final-picture
        // form.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("key.bg.saving").startsWith("key.save.final.pic."));
    }

    /** Waits for the background save to end; the photos the media store lists, as files, oldest first. */
    static List<File> savedPhotos(int count) {
        List<File> files = new ArrayList<>();
        waitFor(() -> {
            // The whole list is read again on each poll. Sorting by _ID puts the oldest first.
            files.clear();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media._ID)) {
                while (c != null && c.moveToNext()) {
                    files.add(new File(c.getString(0)));
                }
            }
            // The save has ended once enough photos are listed and the session photo is cleared.
            return files.size() >= count && ImageSessionManager.getInstance().getPhoto() == null;
        });
        assertEquals(count, files.size());
        for (File file : files) {
            // Each listed file must exist with some content.
            assertTrue(file.getPath(), file.length() > 0);
        }
        return files;
    }

    /** The camera device's JPEG: the picture at 1280x960, as a device hands it to takePicture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, which is handed back to the JPEG callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, at once on the calling thread. The shutter and raw
            // callbacks are skipped.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StartApp.picture(1280, 960).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
