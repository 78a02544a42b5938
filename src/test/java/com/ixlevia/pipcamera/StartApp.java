package com.ixlevia.pipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.ui.activities.CameraActivity;
import com.ixlevia.pipcamera.ui.components.CameraView;
import com.ixlevia.pipcamera_ce.R;
import com.ixlevia.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way Android does (App, then the launcher CameraActivity) with the camera
 * stand-in: ShadowCamera with a back and a front camera, fed NV21 preview frames made from a
 * picture, surface callbacks driven as a device does, the media store stand-in registered. Writes a
 * screenshot of the camera screen to target/screens/camera.png. The other camera tests share it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void startShowsPreviewWithEffect() throws Exception {
        // Set before start() so the value is already in the settings when the activity is created.
        App.getSettings().putInt("LATEST_PIP", 3001);
        CameraActivity activity = start(2, true).get();
        Bitmap screen = screenshot(activity);
        // A relative path, so the screenshot lands under the working directory the tests run in.
        File file = new File("target/screens/camera.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        View bottomBar = activity.findViewById(R.id.bottom_panel);
        assertEquals(1f, bottomBar.getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
        // the picture's stripes stay sharp inside the effect's mask window and are blurred around
        // it (the picture's top left corner, outside 3001's diamond)
        int[] contrast = contrastRange(screen, activity.findViewById(R.id.camera_view));
        assertTrue("sharp mask window " + contrast[1], contrast[1] > 30);
        assertTrue("blurred background", contrast(screen, 130, 250) < 10);
    }

    /** App is up (Robolectric made it); registers the stand-ins, opens the launcher activity. */
    public static ActivityController<CameraActivity> start(int cameras, boolean granted) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // as on a device, the public Pictures folder lies inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // ShadowCamera keeps its camera list statically. Clearing it first leaves exactly
        // `cameras` entries.
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Index 0 is the back camera and every further index a front one, so 2 gives one of
            // each.
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions are always granted or denied together.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, launch).setup();
        // Runs the work that setup() posted to the main looper before the surface is driven.
        idle(100);
        // When permissions are denied, the surface and the frames are never driven. Frames also
        // need a camera, because frames() reads the view's opened camera.
        if (granted) {
            surfaceReady(controller.get());
        }
        if (granted && cameras > 0) {
            frames(controller.get(), 3);
        }
        return controller;
    }

    /** What a device does once the SurfaceView shows: surface created, then sized. */
    public static void surfaceReady(CameraActivity activity) {
        CameraView view = activity.findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates a copy because a callback may add or remove callbacks while being called.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Every callback gets surfaceCreated before any gets surfaceChanged, sized to the view's
        // laid-out size.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle(1500);
    }

    /** Feeds preview frames of the picture at the preview size the app chose. */
    public static void frames(CameraActivity activity, int count) {
        // Reads CameraView's private field "camera" by name, so renaming the field breaks this. If
        // no camera was opened, the next line fails.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.camera_view), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One frame at the chosen preview size is built once and fed `count` times. Its length
        // w*h*3/2 matches that size.
        byte[] frame = nv21(picture(size.width, size.height));
        for (int i = 0; i < count; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle(40);
        }
    }

    /** The camera's picture: vertical stripes, 4 px wide, in two colours on a gradient. */
    public static Bitmap picture(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Green runs from 64 at the top towards 192 at the bottom. With height 480, row
                // 240 gives 64 + 128*240/480 = 128.
                int g = 64 + 128 * y / height;
                // The two stripe colours differ strongly in red (230 vs 20) and blue (40 vs 200),
                // which is what contrast() measures.
                pixels[y * width + x] = (x / 4) % 2 == 0 ? 0xff000000 | 230 << 16 | g << 8 | 40 : 0xff000000 | 20 << 16 | g << 8 | 200;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** ARGB to NV21 (BT.601), as a camera delivers its preview frames. */
    static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] px = new int[w * h];
        picture.getPixels(px, 0, w, 0, 0, w, h);
        // A full Y plane of w*h bytes, then one interleaved V/U pair per 2x2 block (w*h/2 bytes).
        // Width and height must be even.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each chroma row holds w bytes (w/2 pairs), so an even x indexes its pair
                    // directly. With w=4, h=4, pixel (2,2) gives k = 16 + 4 + 2 = 22.
                    int k = w * h + (y >> 1) * w + x;
                    // NV21 stores V (Cr) before U (Cb).
                    out[k] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[k + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's threads (real time) and the main looper run until done, for 30 s at most. */
    public static void waitFor(BooleanSupplier done) {
        // This returns quietly at the 30 s limit, so callers must assert the condition themselves.
        // The sleep gives background threads real time; idle() advances the looper's clock.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of an early return.
                throw new AssertionError(e);
            }
            idle(50);
        }
    }

    /** The whole window as the screen shows it. */
    public static Bitmap screenshot(CameraActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lowest and highest contrast over the blocks of the view's middle part. */
    static int[] contrastRange(Bitmap screen, View view) {
        // If no block fits, the low end stays Integer.MAX_VALUE and the high end stays 0.
        int[] range = {Integer.MAX_VALUE, 0};
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // Only the band from 1/5 to 3/5 of the view's height is measured. Horizontally, blocks
        // start 24 px in and stop at least 48 px before the right edge.
        int top = loc[1] + view.getHeight() / 5;
        int bottom = loc[1] + view.getHeight() * 3 / 5;
        for (int by = top; by + 24 < bottom; by += 24) {
            for (int bx = loc[0] + 24; bx + 48 < loc[0] + view.getWidth(); bx += 24) {
                int mean = contrast(screen, bx, by);
                range[0] = Math.min(range[0], mean);
                range[1] = Math.max(range[1], mean);
            }
        }
        return range;
    }

    /** Mean red and blue change between vertical neighbours in the 24x24 block at x, y. */
    static int contrast(Bitmap image, int x0, int y0) {
        long sum = 0;
        for (int y = y0; y < y0 + 24; y++) {
            for (int x = x0; x < x0 + 24; x++) {
                // Row y+1 is read too, so the block needs 25 rows inside the bitmap.
                int a = image.getPixel(x, y), b = image.getPixel(x, y + 1);
                // Green is left out so the green gradient does not count. Each pair adds at most
                // 510.
                sum += Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) + Math.abs((a & 255) - (b & 255));
            }
        }
        // The integer mean over 24*24 = 576 pairs.
        return (int) (sum / (24 * 24));
    }
}
