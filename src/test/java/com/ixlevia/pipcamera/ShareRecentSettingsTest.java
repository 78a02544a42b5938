/*
 * Robolectric tests for the share screen, the recent photos list and the settings screen. Screens
 * are opened with open() from intents the shadow activity records, so each step follows what the
 * previous screen actually started. install() registers packages with the shadow package manager,
 * which decides which share and social buttons are shown. Settings written through
 * App.getSettings() are read back across screens. pick() walks three levels of
 * DirectoryPickerActivity and then feeds each result back to its caller, innermost first.
 */
package com.ixlevia.pipcamera;

import static com.ixlevia.pipcamera.CameraJobsTest.savedPhotos;
import static com.ixlevia.pipcamera.StartApp.frames;
import static com.ixlevia.pipcamera.StartApp.idle;
import static com.ixlevia.pipcamera.StartApp.picture;
import static com.ixlevia.pipcamera.StartApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.PhotoResultCache;
import com.ixlevia.pipcamera.ui.activities.CameraActivity;
import com.ixlevia.pipcamera.ui.activities.DirectoryPickerActivity;
import com.ixlevia.pipcamera.ui.activities.RecentActivity;
import com.ixlevia.pipcamera.ui.activities.SettingsActivity;
import com.ixlevia.pipcamera.ui.activities.ShareActivity;
import com.ixlevia.pipcamera.ui.adapters.ImagePreviewAdapter;
import com.ixlevia.pipcamera.ui.components.SpinnerDialog;
import com.ixlevia.pipcamera.ui.fragments.MessageDialogFragment;
import com.ixlevia.pipcamera_ce.R;
import com.ixlevia.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs 8-10: share, recent photos and settings, from the app's start (setup in StartApp). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareRecentSettingsTest {

    @Test
    public void takenPhotoIsShownAndSentToInstalledApp() throws Exception {
        // Registers the package the dedicated share button targets, so that button is shown.
        install("com.instagram.android");
        CameraActivity camera = start(2, true).get();
        camera.findViewById(R.id.btn_take_photo).performClick();
        ShareActivity share = open(ShareActivity.class, shadowOf(camera).getNextStartedActivity());
        // Right after setup the latest dialog must be the spinner shown while the photo loads.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof SpinnerDialog);

        ImageView photo = share.findViewById(R.id.image_view);
        waitFor(() -> photo.getDrawable() != null);
        // Once the photo is shown the spinner must be gone.
        assertFalse(spinner.isShowing());
        assertEquals(View.VISIBLE, buttonVisibility(share, R.id.instagram));
        // Only buttons for installed packages show; the generic share button always does.
        assertEquals(View.GONE, buttonVisibility(share, R.id.twitter));
        assertEquals(View.VISIBLE, buttonVisibility(share, R.id.share));

        share.findViewById(R.id.instagram).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream sent must read back as many bytes as the one saved photo file holds.
        assertEquals(savedPhotos(1).get(0).length(), size(share, stream));
    }

    @Test
    public void saveResultReplayedOnOpeningShowsPhotoOrError() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PhotoResultCache cache = App.getInstance().getPhotoResultCache();
        // The key passed as "key.bg.saving" names a cache entry; one marked failed must open the
        // error dialog with the saving-error title.
        cache.markFailed("key.failed");
        ShareActivity failed = open(ShareActivity.class, new Intent().putExtra("key.bg.saving", "key.failed"));
        MessageDialogFragment error = (MessageDialogFragment) failed.getSupportFragmentManager()
                .findFragmentByTag("MessageDialogFragment");
        assertEquals(failed.getString(R.string.error_saving_photo), error.getArguments().getString("ARGUMENT_TITLE"));

        PhotoPath saved = FileIOTools.save2file(App.getInstance(), picture(80, 60), null);
        // A key stored with a uri must show that photo and no error dialog.
        cache.storeUri("key.saved", Uri.parse(saved.getUri()));
        ShareActivity share = open(ShareActivity.class, new Intent().putExtra("key.bg.saving", "key.saved"));
        ImageView photo = share.findViewById(R.id.image_view);
        waitFor(() -> photo.getDrawable() != null);
        assertNull(share.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment"));

        share.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(saved.getUri()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reviewPromptWhenDueLeadsToStorePageOrFeedbackMail() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent onPhoto = new Intent().putExtra("PHOTO_PATH",
                (Serializable) FileIOTools.save2file(App.getInstance(), picture(80, 60), null));
        SettingsStore settings = App.getSettings();
        // Epoch milliseconds two hours back, stored as a string, so the prompt counts as due.
        String twoHoursAgo = String.valueOf(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));

        settings.setValue("FIRST_TIME_SHOW_REVIEW_ALERT", twoHoursAgo);
        ShareActivity share = open(ShareActivity.class, onPhoto);
        // The negative answer opens a mailto ACTION_SENDTO and switches the prompt off.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertFalse(settings.getBoolean("SHOW_MAKE_REVIEW_ALERT"));

        // Re-enables the prompt and sets its time back again for the positive path.
        settings.setValue("SHOW_MAKE_REVIEW_ALERT", "1");
        settings.setValue("FIRST_TIME_SHOW_REVIEW_ALERT", twoHoursAgo);
        share = open(ShareActivity.class, onPhoto);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive answer leads to a second alert whose positive button opens the store page
        // for this package.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(share).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.ixlevia.pipcamera_ce"));
        assertFalse(settings.getBoolean("SHOW_MAKE_REVIEW_ALERT"));

        // shown at most once an hour
        settings.setValue("SHOW_MAKE_REVIEW_ALERT", "1");
        // The timestamp is not set back here, so the prompt must not appear.
        share = open(ShareActivity.class, onPhoto);
        assertNull(share.getSupportFragmentManager().findFragmentByTag("ReviewPromptDialogFragment"));
    }

    @Test
    public void recentListsSavedPhotosNewestFirstAndTapOpensShare() throws Exception {
        CameraActivity camera = start(2, true).get();
        PhotoPath older = FileIOTools.save2file(camera, picture(64, 48), null);
        // Idles between the two saves so the second is the newer one, which must be listed first.
        idle(600);
        PhotoPath newer = FileIOTools.save2file(camera, picture(48, 64), null);
        camera.findViewById(R.id.btn_gallery).performClick();
        RecentActivity recent = open(RecentActivity.class, shadowOf(camera).getNextStartedActivity());

        RecyclerView list = recent.findViewById(R.id.recycler_view);
        // Both cells must be bound before adapter items and cells are checked.
        waitFor(() -> list.getChildCount() == 2);
        ImagePreviewAdapter adapter = (ImagePreviewAdapter) list.getAdapter();
        assertEquals(newer.getUri(), adapter.getItem(0).uri.toString());
        assertEquals(older.getUri(), adapter.getItem(1).uri.toString());
        for (int i = 0; i < 2; i++) {
            // each cell shows its picture once Glide has loaded it
            ImageView cell = (ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            waitFor(() -> cell.getDrawable() != null);
        }

        ((ViewGroup) list.getLayoutManager().findViewByPosition(0)).getChildAt(0).performClick();
        // Tapping the first cell must open ShareActivity with the newer photo.
        Intent opened = shadowOf(recent).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newer.getUri(), ((PhotoPath) opened.getSerializableExtra("PHOTO_PATH")).getUri());
    }

    @Test
    public void watermarkSwitchAndChosenFolderApplyToNextPhoto() {
        // Marks external storage mounted so its directory can hold the chosen folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity camera = start(2, true).get();
        File chosen = new File(Environment.getExternalStorageDirectory(), "Chosen");
        // mkdirs returns false if the folder already exists, so this also checks it is new.
        assertTrue(chosen.mkdirs());
        camera.findViewById(R.id.btn_take_photo).performClick();
        Bitmap watermarked = BitmapFactory.decodeFile(savedPhotos(1).get(0).getPath());
        // Consumes the ShareActivity start so the settings intent is the next one read.
        shadowOf(camera).getNextStartedActivity();
        idle(1000);
        // Idle and render frames so the camera is ready for the second shot.
        frames(camera, 2);

        camera.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(camera).getNextStartedActivity());
        // Toggles the watermark switch off before choosing the folder.
        settings.findViewById(R.id.drawwatermark).performClick();
        settings.findViewById(R.id.save_path).performClick();
        Intent result = pick(settings, "Chosen");
        assertEquals(chosen.getPath(), ((TextView) settings.findViewById(R.id.text_view_file_path)).getText().toString());
        assertEquals(chosen.getPath(), result.getStringExtra("chosenDir"));

        idle(600);
        camera.findViewById(R.id.btn_take_photo).performClick();
        // The second saved photo must be written into the chosen folder.
        File next = savedPhotos(2).get(1);
        assertEquals(chosen, next.getParentFile());
        Bitmap plain = BitmapFactory.decodeFile(next.getPath());
        int w = plain.getWidth(), h = plain.getHeight();
        // the same picture, without the watermark in the bottom-right corner
        assertTrue(difference(watermarked, plain, 0, 0, w / 2, h / 2) < 2);
        assertTrue(difference(watermarked, plain, w / 2, h * 3 / 4, w, h) > 4);
    }

    @Test
    public void settingsEntriesSendTheirIntentsAndGeotagAsksForLocation() {
        install("com.facebook.katana");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Only the installed package's button is shown; the other social button and share stay
        // hidden.
        assertEquals(View.VISIBLE, buttonVisibility(settings, R.id.facebook));
        assertEquals(View.GONE, buttonVisibility(settings, R.id.twitter));
        assertEquals(View.GONE, buttonVisibility(settings, R.id.share));

        settings.findViewById(R.id.facebook).performClick();
        // The first entry opens its page URL as the data of a view intent.
        assertEquals("https://www.facebook.com/sampleapps", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.site).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.support).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).getNextStartedActivity().getAction());

        // Turning geotag on must store ENABLE_GEOTAG and request fine location permission.
        settings.findViewById(R.id.geotag).performClick();
        assertTrue(App.getSettings().getBoolean("ENABLE_GEOTAG"));
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void spinnerShownFromABackgroundThreadAppears() throws Exception {
        SpinnerDialog spinner = new SpinnerDialog(open(ShareActivity.class, new Intent()));
        // show() is called from a thread that is not the main one; after join, idling the main
        // looper lets the dialog appear.
        Thread thread = new Thread(spinner::show);
        thread.start();
        thread.join();
        idle(600);
        assertTrue(spinner.isShowing());
    }

    /** Browses from the storage roots into the first root's folder and chooses it, as a user does. */
    private static Intent pick(Activity caller, String folder) {
        ShadowActivity.IntentForResult toRoots = shadowOf(caller).getNextStartedActivityForResult();
        DirectoryPickerActivity roots = open(DirectoryPickerActivity.class, toRoots.intent);
        // Item 0 is the first storage root; tapping it starts a picker for that root.
        shadowOf((ListView) roots.findViewById(R.id.listView)).performItemClick(0);
        ShadowActivity.IntentForResult toRoot = shadowOf(roots).getNextStartedActivityForResult();
        DirectoryPickerActivity root = open(DirectoryPickerActivity.class, toRoot.intent);
        ListView names = root.findViewById(R.id.listView);
        int position = 0;
        // Linear search for the folder name; a name not listed runs past the end and throws.
        while (!folder.equals(names.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(names).performItemClick(position);
        ShadowActivity.IntentForResult toFolder = shadowOf(root).getNextStartedActivityForResult();
        DirectoryPickerActivity chosen = open(DirectoryPickerActivity.class, toFolder.intent);
        chosen.findViewById(R.id.btnChoose).performClick();

        // Results go back innermost first, each to its caller with the request code it used.
        returnResult(chosen, root, toFolder);
        returnResult(root, roots, toRoot);
        returnResult(roots, caller, toRoots);
        // The outer picker's result is what the caller received.
        return shadowOf(roots).getResultIntent();
    }

    private static void returnResult(Activity picker, Activity caller, ShadowActivity.IntentForResult request) {
        // Passes the picker's result code and intent to the caller's onActivityResult under the
        // original request code.
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the idle lets posted work finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    private static void install(String packageName) {
        // A minimal PackageInfo with an ApplicationInfo is enough for the shadow package manager
        // to report the package installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** SocialView shows or hides the frame around each button. */
    private static int buttonVisibility(Activity activity, int id) {
        return ((View) activity.findViewById(id).getParent()).getVisibility();
    }

    private static void click(Dialog dialog, int which) {
        // Handles both platform and support AlertDialogs; any other dialog type throws
        // ClassCastException.
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(100);
    }

    private static void waitFor(BooleanSupplier done) {
        StartApp.waitFor(done);
        // StartApp.waitFor can return on timeout, so the condition is asserted here.
        assertTrue(done.getAsBoolean());
    }

    /** Bytes the app behind the uri reads. */
    private static long size(Activity activity, Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            long size = 0;
            // Reads 8192-byte chunks until read returns 0 or −1, summing the bytes.
            for (int n; (n = in.read(new byte[8192])) > 0; ) {
                size += n;
            }
            return size;
        }
    }

    /** Mean colour difference of the two pictures over a region. */
    private static long difference(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        long sum = 0;
        // The region is half-open, right and bottom excluded.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255))
                        + Math.abs((p & 255) - (q & 255));
            }
        }
        // Integer mean per pixel of summed RGB differences, 0 to 765; an empty region divides by
        // zero and throws ArithmeticException.
        return sum / ((long) (right - left) * (bottom - top));
    }
}
