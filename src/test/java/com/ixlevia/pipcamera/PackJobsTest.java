/*
 * Robolectric tests for content packs reached from the effect chooser, plus the buy path for a
 * pack not yet bought. installFromChooser points PACK_SERVER_URL at a local HttpServer from
 * PackServer serving a directory, waits for DownloadManager to get its downloader, then taps
 * Install on pack 20002 in PackInfoFragment. Results are read from the AppContext pack registry
 * and settings, which the tests change and read in place. Each server is stopped in a finally
 * block, so a failed assertion still frees its port.
 */
package com.ixlevia.pipcamera;

import static com.ixlevia.pipcamera.CameraJobsTest.click;
import static com.ixlevia.pipcamera.StartApp.frames;
import static com.ixlevia.pipcamera.StartApp.idle;
import static com.ixlevia.pipcamera.StartApp.start;
import static com.ixlevia.pipcamera.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.photostudio.visual.dialogs.MessageDialog;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.ui.activities.CameraActivity;
import com.ixlevia.pipcamera.ui.components.CameraView;
import com.ixlevia.pipcamera.ui.fragments.EffectChooserFragment;
import com.ixlevia.pipcamera.ui.fragments.PackInfoFragment;
import com.ixlevia.pipcamera_ce.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import packserver.PackServer;

/** Jobs 5 and 6 from the camera screen: a pack from the pack server stand-in, a pack to buy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PackJobsTest {

    @Test
    public void packFromTheChooserDownloadsFromTheServerAndItsEffectsApply() throws Exception {
        // Port 0 lets the system choose a free port; installFromChooser reads the actual one from
        // the server's address.
        HttpServer server = PackServer.start(0, new File("stubs/packserver/files"));
        try {
            CameraActivity activity = installFromChooser(server);
            View chooser = activity.getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG).getView();
            ContentPack pack = AppContext.getPackRegistry().getPack(20002);
            // waitFor can return on timeout, so the next line asserts the same condition.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PackInfoFragment.PACK_INFO_TAG) == null);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(PackInfoFragment.PACK_INFO_TAG));
            assertTrue(pack.isInstalled());
            // After installing, effect 3007's vector file must exist on disk.
            assertTrue(new File(PipEffect.create(3007).getVectorPath()).isFile());

            RecyclerView effects = chooser.findViewById(R.id.effects_list);
            idle(100);
            // Effect items carry the effect id as their view id.
            effects.findViewById(3007).performClick();
            idle(100);
            CameraView camera = activity.findViewById(R.id.camera_view);
            assertEquals(3007, camera.getPIPEffect());
            // Renders frames so the screenshot shows the new effect.
            frames(activity, 3);
            // the pack's own mask window shows the sharp picture over the blurred one
            int[] contrast = StartApp.contrastRange(StartApp.screenshot(activity), camera);
            assertTrue("sharp mask window " + contrast[1], contrast[1] > 30);

            // a new start reads the pack table again: the free pack stays installed and usable
            AppContext.getPackRegistry().initPacks();
            // Re-reading the pack table must not undo the install.
            assertTrue(pack.isInstalled());
            assertFalse(AppContext.getPackRegistry().isEnabled(20002));
            // Because the pack is not enabled, the shutter goes straight to sharing instead of
            // asking to buy.
            click(activity, R.id.btn_take_photo);
            CameraJobsTest.assertShareOpened(activity);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void packMissingOnTheServerShowsTheDownloadErrorDialog() throws Exception {
        // The root is a subfolder that does not contain pack 20002's files, so its download fails
        // with a 404.
        HttpServer server = PackServer.start(0, new File("stubs/packserver/files/ps_banners"));
        try {
            installFromChooser(server);
            waitFor(MessageDialog::isShowing);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString(), message.getText().toString().contains("(404)"));
            // A failed download must leave the pack uninstalled.
            assertFalse(AppContext.getPackRegistry().getPack(20002).isInstalled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void packInfoShowsTheSamePackWhenTheScreenIsRecreated() {
        ActivityController<CameraActivity> controller = start(2, true);
        click(controller.get(), R.id.btn_show_effects);
        View chooser = controller.get().getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG).getView();
        // Pack items carry the pack id as their view id.
        chooser.findViewById(R.id.packages_list).findViewById(20002).performClick();
        idle(100);
        // recreate() destroys the activity and builds a new one; the info fragment must come back
        // under its tag with the same pack.
        View info = controller.recreate().get().getSupportFragmentManager()
                .findFragmentByTag(PackInfoFragment.PACK_INFO_TAG).getView();
        assertEquals(AppContext.getPackRegistry().getPackName(20002),
                ((TextView) info.findViewById(R.id.pack_name)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.positive_btn).getVisibility());
    }

    /** Starts the app on the given pack server and taps Install on pack 20002 in the chooser. */
    private static CameraActivity installFromChooser(HttpServer server) {
        // The trailing slash is kept so request paths can be appended directly.
        App.getSettings().setString("PACK_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        CameraActivity activity = start(2, true).get();
        // App's background start-up hands DownloadManager its downloader
        waitFor(() -> ReflectionHelpers.getField(DownloadManager.getInstance(), "source") != null);
        click(activity, R.id.btn_show_effects);
        View chooser = activity.getSupportFragmentManager().findFragmentByTag(EffectChooserFragment.TAG).getView();
        RecyclerView packs = chooser.findViewById(R.id.packages_list);
        packs.findViewById(20002).performClick();
        idle(100);
        PackInfoFragment info = (PackInfoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PackInfoFragment.PACK_INFO_TAG);
        info.getView().findViewById(R.id.positive_btn).performClick();
        return activity;
    }

    @Test
    public void enabledPacksEffectAsksToBuyAndBillingLeavesItLocked() {
        // an installed pack the registry still has enabled, i.e. not bought
        ContentPack pack = AppContext.getPackRegistry().getPack(20003);
        // Installed and active without a purchase, so the registry still treats it as enabled.
        pack.setInstalled(true);
        pack.setActive(true);
        // Makes the camera open on effect 3013, which the rest of the test relies on.
        App.getSettings().putInt("LATEST_PIP", 3013);
        CameraActivity activity = start(2, true).get();
        assertEquals(3013, ((CameraView) activity.findViewById(R.id.camera_view)).getPIPEffect());
        // A one-element array lets the anonymous listener record the error from inside its method.
        boolean[] failed = {false};
        ((BillingManager) activity.getBillingManager()).addPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseUpdated(List<String> skus, boolean isChecked) {
            }

            @Override
            public void onPurchaseError() {
                failed[0] = true;
            }
        });

        // With an enabled pack's effect, the shutter shows a buy dialog instead of saving.
        click(activity, R.id.btn_take_photo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positive_btn).performClick();
        idle(100);
        // Billing in this environment reports an error, which must close the dialog without
        // starting any screen.
        assertTrue(failed[0]);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // IS_WAS_IAP stays "0", so the effect remains locked.
        assertEquals("0", AppContext.getSettings().getString("IS_WAS_IAP"));

        click(activity, R.id.btn_take_photo);
        // A second shutter press must show a fresh dialog, not the dismissed one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
