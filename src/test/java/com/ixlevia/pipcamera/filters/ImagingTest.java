/*
 * Tests the photo imaging pipeline under Robolectric's native graphics by building small synthetic
 * pictures (stripes, halves, solid colours), saving some as JPEG files in the app's cache, and
 * checking sampled output pixels. PIP effect states come from the state helper, which runs a
 * StickerController for an effect id and view size. They then feed either the OperationProcessor,
 * whose listener releases a latch, or PipCameraRenderer, called directly. The blur tests drive
 * RenderScriptBlur, and BlurTask with RenderScript made to fail. Blur and orientation checks
 * compare red channel jumps against thresholds rather than exact colours, since the photos pass
 * through lossy JPEG.
 */
package com.ixlevia.pipcamera.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v8.renderscript.RenderScript;
import android.view.View;

import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.data.TypedObjectList;
import com.ixlevia.pipcamera.helpers.OperationProcessor;
import com.ixlevia.pipcamera.ui.components.StickerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The imaging pipeline: processor queue, PIP renderer, mask stickers and the blurs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w160dp-h160dp-mdpi")
public class ImagingTest {

    /**
     * The stored photo is 400x300 with EXIF orientation 6 (rotate 90 degrees clockwise), so after
     * processing the photo must report 300x400 and the result must hold 300*400 pixels.
     */
    @Test
    public void processorRotatesRendersAndWatermarksThePhoto() throws Exception {
        // 400x300, stripes over grey, stored sideways (EXIF 6), bigger than the 160 px screen bitmap
        Bitmap stored = stripes(400, 300);
        Paint grey = new Paint();
        grey.setColor(Color.GRAY);
        // Grey fills stored rows 150 to 299; a clockwise turn sends stored (x, y) to (299 - y, x),
        // so those rows land in columns 0 to 149. Column 60 is grey, and column 200 comes from
        // stored row 99, which is stripes.
        new Canvas(stored).drawRect(0, 150, 400, 300, grey);
        File file = save(stored, "photo.jpg");
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        DimensionsCallback photo = DimensionsCallback.create(file.getPath(), null, null);
        ImageSessionManager.getInstance().setPhoto(photo);
        // The effect is sized to the upright photo, 300x400, not to the stored 400x300.
        PipEffect effect = state(3000, 300, 400);
        effect.setBlurRadius(10);
        AppContext.getOperationsManager().add(new Operation(13, new TypedObjectList(effect, new ImageTransform())));
        AppContext.getOperationsManager().add(new Operation(300));

        // A one-element array lets the anonymous listener hand the pixels back, since captured
        // locals must be effectively final.
        int[][] result = new int[1][];
        // Either callback releases the latch, but only onPixelsReady fills result, which the
        // assertNotNull below tells apart.
        CountDownLatch done = new CountDownLatch(1);
        new OperationProcessor(new OperationProcessor.ProcessorListener() {
            public void onStart() {
            }

            public void onBitmapReady(Bitmap bmp) {
                done.countDown();
            }

            public void onPixelsReady(int[] pixels) {
                result[0] = pixels;
                done.countDown();
            }
        }).start();
        // A bounded wait turns a stalled processor into a failure instead of a hung test.
        assertTrue(done.await(60, TimeUnit.SECONDS));

        assertNotNull("processing fell back to the unprocessed photo", result[0]);
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        // Wrapping the pixels as 300x400 needs at least 120000 entries in the array.
        Bitmap out = Bitmap.createBitmap(result[0], 300, 400, Bitmap.Config.ARGB_8888);
        // the effect's frame layer covers the corner, the photo shows through its window
        assertEquals(0xffef5350, out.getPixel(2, 2));
        // turned clockwise, the window shows the grey on the left and the stripes, now vertical, right
        assertTrue("grey left", contrast(out, 60, 150, true) < 30);
        // The stripes are horizontal in the stored photo and must be vertical after the turn:
        // large red jumps along the row, small ones down the column.
        assertTrue("stripes right", contrast(out, 200, 150, true) > 100);
        assertTrue("stripes turned", contrast(out, 200, 150, false) < 30);
        // the watermark stamp sits near the bottom-right corner, over the red frame below the window
        int stamped = 0;
        // The scan covers 40 rows by 150 columns, 6000 pixels, and counts any that differ from the
        // frame red; 100 of them are taken as the stamp.
        for (int y = 360; y < 400; y++) {
            for (int x = 150; x < 300; x++) {
                stamped += out.getPixel(x, y) != 0xffef5350 ? 1 : 0;
            }
        }
        assertTrue("watermark " + stamped, stamped > 100);
    }

    @Test
    public void rendererComposesBlurredBackgroundAndMaskedPhoto() throws Exception {
        File background = save(solid(400, 300, Color.GREEN), "background.jpg");
        PipEffect effect = state(3000, 400, 300);
        effect.setBlurRadius(10);
        effect.setPhotoPath(PhotoPath.create(background.getPath(), null));

        Bitmap out = new PipCameraRenderer().render(stripes(400, 300), effect, null);

        assertEquals(400, out.getWidth());
        assertEquals(300, out.getHeight());
        // outside the centred 225x300 frame: the green background; inside its window: the sharp photo
        int side = out.getPixel(20, 150);
        assertTrue(Integer.toHexString(side), Color.green(side) > 200 && Color.red(side) < 60);
        // Going down 40 rows at x = 200 crosses the 8-px stripes, so the red jumps near 255 if the
        // window stays sharp.
        assertTrue(contrast(out, 200, 150, false) > 100);
    }

    @Test
    public void rendererTakesABackgroundWhoseUriNamesNoFile() throws Exception {
        // a picture another app's provider opens, but names no file for
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(400, 300, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Uri uri = Uri.parse("content://com.example.gallery/photos/1");
        // The supplier makes a new stream on each call, so every open of the uri reads the JPEG
        // from its start.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        PipEffect effect = state(3000, 400, 300);
        effect.setPhotoPath(PhotoPath.create(null, uri.toString()));

        Bitmap out = new PipCameraRenderer().render(stripes(400, 300), effect, null);

        int side = out.getPixel(20, 150);
        assertTrue(Integer.toHexString(side), Color.green(side) > 200 && Color.red(side) < 60);
    }

    @Test
    public void stickerBuildsItsPathsFromTheMaskSvg() {
        // Effect 3001 at 300x400 must yield one path bounded by (16, 16, 80, 112) and a 96x128 svg
        // size.
        PipEffect state = state(3001, 300, 400);

        assertEquals(1, state.getPaths().size());
        RectF bounds = new RectF();
        state.getPaths().get(0).path.computeBounds(bounds, true);
        assertEquals(new RectF(16, 16, 80, 112), bounds);
        // the svg's size travels in svgWidth / svgHeight
        assertEquals(96f, state.getSvgWidth(), 0);
        assertEquals(128f, state.getSvgHeight(), 0);
    }

    @Test
    public void renderScriptBlurBlursBitmapsAndPreviewFrames() {
        // The blur keeps this bitmap; the first blur writes into out, and the edge column 31 must
        // come out between the two halves.
        Bitmap held = halves(64, 32);
        RenderScriptBlur blur = new RenderScriptBlur(RuntimeEnvironment.getApplication(), held);
        blur.setRadius(8);
        Bitmap out = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        blur.blur(out);
        assertEdgeBlurred(out.getPixel(0, 16), out.getPixel(31, 16), out.getPixel(63, 16));

        // an NV21 frame, black left and white right: the bitmap gets it as it is, the held one blurred
        byte[] frame = new byte[64 * 32 * 3 / 2];
        for (int i = 0; i < 64 * 32; i++) {
            // In NV21 the first 64*32 bytes are the Y plane and i % 64 is the column; BT.601 luma
            // 16 is black and 235 is white.
            frame[i] = (byte) (i % 64 < 32 ? 16 : 235);
        }
        // Chroma 128 is neutral, so the frame carries no colour.
        java.util.Arrays.fill(frame, 64 * 32, frame.length, (byte) 128);
        blur.blurFromYuv(frame, out);
        // Exact black at column 31 and white at 32 show the frame reaches out unblurred, while the
        // held bitmap is what gets blurred.
        assertEquals(Color.BLACK, out.getPixel(31, 16));
        assertEquals(Color.WHITE, out.getPixel(32, 16));
        assertEdgeBlurred(held.getPixel(0, 16), held.getPixel(31, 16), held.getPixel(63, 16));
    }

    /** A device whose RenderScript cannot start. */
    @Implements(RenderScript.class)
    public static class NoRenderScript {
        /**
         * The shadow replaces RenderScript.create so every context creation throws, as on a device
         * without RenderScript.
         */
        @Implementation
        protected static RenderScript create(Context context) {
            throw new IllegalStateException("Failed to create RS context.");
        }
    }

    @Test
    @Config(shadows = NoRenderScript.class)
    public void blurTaskFallsBackToTheSoftwareBlur() {
        Bitmap source = halves(256, 32);
        int[] pixels = new int[256 * 32];
        source.getPixels(pixels, 0, 256, 0, 0, 256, 32);
        int[] size = new int[2];
        // radius 40 also takes the downscaled path
        new BlurTask(pixels, new ImageCallback() {
            public void onComplete(int[] result, int width, int height) {
                size[0] = width;
                size[1] = height;
            }

            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        }, 256, 32, 40).run();

        assertEquals(256, size[0]);
        assertEquals(32, size[1]);
        // Row 16 starts at 16 * 256 = 4096; +127 is the last black column, +255 the right edge.
        assertEdgeBlurred(pixels[16 * 256], pixels[16 * 256 + 127], pixels[16 * 256 + 255]);
    }

    /** The PIP state BlurPresenter saves: the sticker's state for that effect at that view size. */
    private static PipEffect state(int effectId, int width, int height) {
        // A plain View serves as host, and an identity Matrix leaves the source unscaled.
        StickerController controller = StickerController.attach(new View(RuntimeEnvironment.getApplication()));
        controller.setSource(effectId, width, height, new Matrix());
        return controller.getStateIfPresent();
    }

    private static void assertEdgeBlurred(int left, int edge, int right) {
        // Black side below 40 red, edge strictly between 60 and 200, white side above 215.
        assertTrue(Integer.toHexString(left), Color.red(left) < 40);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 60 && Color.red(edge) < 200);
        assertTrue(Integer.toHexString(right), Color.red(right) > 215);
    }

    /** Largest red difference between neighbours along 40 px from (x, y), across rows or columns. */
    private static int contrast(Bitmap bmp, int x, int y, boolean horizontal) {
        int max = 0;
        // The loop reads 41 pixels from the start, so x + 40 or y + 40 must stay inside the
        // bitmap; x = 200 reads to 240 in a 300-wide one.
        for (int i = 0; i < 40; i++) {
            int a = horizontal ? bmp.getPixel(x + i, y) : bmp.getPixel(x, y + i);
            int b = horizontal ? bmp.getPixel(x + i + 1, y) : bmp.getPixel(x, y + i + 1);
            max = Math.max(max, Math.abs(Color.red(a) - Color.red(b)));
        }
        return max;
    }

    /** Black and white horizontal stripes 8 px high. */
    private static Bitmap stripes(int w, int h) {
        Bitmap bmp = solid(w, h, Color.WHITE);
        Paint black = new Paint();
        // Stepping by 16 and filling 8 rows leaves rows 0 to 7 black and 8 to 15 white, and so on.
        for (int y = 0; y < h; y += 16) {
            new Canvas(bmp).drawRect(0, y, w, y + 8, black);
        }
        return bmp;
    }

    /** Black left half, white right half. */
    private static Bitmap halves(int w, int h) {
        Bitmap bmp = solid(w, h, Color.WHITE);
        // A default Paint is opaque black, filling columns 0 to w/2 - 1; for 64 that is columns 0
        // to 31.
        new Canvas(bmp).drawRect(0, 0, w / 2, h, new Paint());
        return bmp;
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    private static File save(Bitmap bmp, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, which is why the checks on saved pictures use
            // thresholds.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
