/*
 * Boots the real App under Robolectric, with native graphics so bitmaps hold real pixels. It then
 * checks the startup services: pack registry and fonts, settings defaults and persistence, the
 * mapping of effect ids to packs, and the session photo. Any exception on a thread without its own
 * handler is collected into a shared list for the startup test. Before each test, the background
 * init thread is joined so it cannot remove files a test has just written.
 */
package com.ixlevia.photostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.EffectCache;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.OperationProcessor;
import com.ixlevia.pipcamera.helpers.PipCameraSettings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services the app starts on: App.onCreate and its background init, settings, saving photos,
 * the effect registry and the session photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreServicesTest {
    /**
     * Copy-on-write because background threads add to the list while the test thread reads it.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void recordBackgroundFailures() {
        // Replaces the JVM-wide default handler, so failures on any thread without its own handler
        // are collected instead of lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    /** App.onCreate's background init removes working copies: tests wait for it first. */
    @Before
    public void waitForBackgroundInit() throws InterruptedException {
        // Scans every live thread for a frame in initLibraries and waits up to 20 seconds for it.
        // When init has already finished, no thread matches and the test starts at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if ("initLibraries".equals(frame.getMethodName())) {
                    thread.join(20000);
                }
            }
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Bitmap picture(int w, int h) {
        // Solid red, so the saved file decodes to a real, non-empty image.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void appStartsItsServicesAndBackgroundInitWithoutErrors() {
        // Covers every background failure recorded up to this point in the run.
        assertEquals(Collections.emptyList(), uncaught);
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // the pack table was opened and the registry read it
        assertNotNull(AppContext.getPackRegistry().getPack(20001));
        assertNotNull(AppContext.getFontManager());
    }

    @Test
    public void settingsStartFromDefaultsAndKeepWhatIsChanged() {
        SettingsStore settings = App.getSettings();
        assertTrue(settings.getBoolean("DRAW_WATERMARK"));
        assertEquals(2, settings.getInt("OUTPUT_QUALITY"));
        assertFalse(settings.getBoolean("DEFAULT_STICKERS_ARE_COLORED"));
        assertEquals(7, settings.getInt("LATEST_RATIO", 7));

        settings.setBoolean("DRAW_WATERMARK", false);
        settings.putLong("TEXT_EDITOR_FONT", 12L);
        // The store writes through to the shared preferences file, with false kept as the string
        // "0".
        assertEquals("0", context().getSharedPreferences("PREFS_AVATARS", 0).getString("DRAW_WATERMARK", null));

        // the next start seeds the defaults again without undoing the user's choices
        SettingsStore restarted = new SettingsStore(context(), "PREFS_AVATARS", new PipCameraSettings());
        assertFalse(restarted.getBoolean("DRAW_WATERMARK"));
        assertEquals(12, restarted.getInt("TEXT_EDITOR_FONT"));
        assertTrue(restarted.getBoolean("SHOW_FACE_MASK"));
    }

    @Test
    public void effectIdsMapToThePacksPipEffectLoadsThemFrom() {
        EffectRegistry registry = EffectRegistry.getInstance();
        // Ids 3000 to 3006 belong to pack 20001 and 3007 to 3012 to pack 20002, so pack boundaries
        // fall between neighbouring ids.
        assertEquals(20001, registry.findPackId(3000));
        assertEquals(20001, registry.findPackId(3006));
        assertEquals(20002, registry.findPackId(3007));
        assertEquals(20002, registry.findPackId(3012));
        assertEquals(20007, registry.getPackageId(3042));
        // Ids outside the known range, 3043 above and 2999 below, have no registry entry.
        assertNull(registry.getEffect(3043));
        assertNull(registry.getEffect(2999));

        List<Integer> ids = new ArrayList<>();
        for (EffectCache effect : registry.getEffects(20003)) {
            ids.add(effect.getEffectId());
        }
        // Pack 20003 lists its six effects in id order.
        assertEquals(Arrays.asList(3013, 3014, 3015, 3016, 3017, 3018), ids);
        // Random effects are drawn from pack 20001 only.
        assertEquals(20001, registry.findPackId(EffectRegistry.randomEffectId()));
    }

    @Test
    public void sessionPhotoKeepsItsFullSizeAndStartsWithNoOperations() throws Exception {
        PhotoPath source = FileIOTools.save2TempFile(picture(2000, 1000), null);
        // An operation queued before the session starts shows whether setSession clears the queue.
        AppContext.getOperationsManager().add(new Operation(300));

        ImageSessionManager.getInstance().setSession(
                DimensionsCallback.fromUri(source.getPath(), null, context().getContentResolver()));

        assertTrue(AppContext.getOperationsManager().getOperations().isEmpty());
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(true);
        // getPhoto reports the source's full dimensions, while its bitmap is a smaller preview.
        assertEquals(2000, photo.getWidth());
        assertEquals(1000, photo.getHeight());
        Bitmap preview = photo.getBitmap();
        assertTrue(preview.getWidth() < 2000);
        // The preview keeps the 2:1 aspect ratio within 2 pixels of rounding.
        assertEquals(preview.getWidth(), preview.getHeight() * 2, 2);

        // Recycling the preview must not affect later loads, which decode a fresh bitmap.
        preview.recycle();
        assertFalse(ImageSessionManager.getInstance().loadPhoto().getBitmap().isRecycled());
        // The decoded bitmap for processing is larger than the preview.
        Bitmap full = OperationProcessor.decodeFittingBitmap(photo);
        assertTrue(full.getWidth() > preview.getWidth());
    }
}
