/*
 * Robolectric tests of the library the app loads at start: sticker cliparts and their pack ranges,
 * texture pack names, asset and stored custom fonts, broken custom cliparts, the blurred bitmap
 * cache, stored text styles, touches on the transform overlay, and the text template list. Much of
 * this loads on background threads, so tests poll with await and check the result afterwards.
 * FrameManager, TextureManager, ClipartCache and TextCookieStorage are reached through
 * getInstance, and the tests that add custom clipart 110000 remove it again when they end.
 */
package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.ObjectCookies;
import com.ixlevia.photostudio.utils.packs.PackRegistry;
import com.ixlevia.photostudio.visual.components.overlay.TransformOverlay;
import com.ixlevia.photostudio.visual.templates.TextTemplateAdapter;
import com.ixlevia.pipcamera.helpers.DecorPackConfig;
import com.ixlevia.pipcamera.helpers.FontManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The bundled library App starts: stickers from DecorPackConfig, textures from
 * TextureInfoProvider, fonts from the assets. Robolectric has run App.onCreate before each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundledLibraryTest {

    /**
     * Checks the condition every 20 ms until it returns true or 10 seconds pass. It never fails on
     * its own, so a timeout shows up in the caller's next assertion.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void framesHoldDecorClipartsAndPackRanges() throws Exception {
        FrameManager frames = FrameManager.getInstance();
        // Clipart 20 is the last of the 21 decor cliparts (ids 0..20), so once it exists the count
        // below can be checked.
        await(() -> frames.getClipart(20) != null);
        assertEquals(21, frames.getClipartCount());
        assertNotNull(frames.getClipart(0));
        // DecorPackConfig's ranges of the sticker packs: 21 covers 2100..2325, 126 starts at 102700
        assertEquals(21, frames.getPackIdForClipart(2150));
        assertEquals(126, frames.getPackIdForClipart(102700));
        // 50000 lies in no pack's range, and the lookup answers 0 for that.
        assertEquals(0, frames.getPackIdForClipart(50000));
    }

    @Test
    public void decorClipartsKeepTheFilePathTheyWereGiven() throws Exception {
        FrameManager frames = FrameManager.getInstance();
        await(() -> frames.getClipart(20) != null);
        // drawn from a resource: DecorPackConfig gives them no file
        assertEquals("", frames.getClipart(0).getFilePath());
    }

    @Test
    public void textureIdsMapToTheirPack() {
        PackRegistry registry = AppContext.getPackRegistry();
        TextureManager textures = TextureManager.getInstance();
        // Each expected name is read from the pack registry, so only the id pairs are fixed here:
        // texture 240 belongs to pack 22 and 119 to pack 15.
        assertEquals(registry.getPack(22).getName(), textures.getPackName(240));
        assertEquals(registry.getPack(15).getName(), textures.getPackName(119));
        assertNull(textures.getPackName(35)); // bundled drawable, no pack
    }

    @Test
    public void fontsLoadFromAssets() throws Exception {
        FontProvider fonts = AppContext.getFontManager();
        // 14 asset fonts and 9 system families
        await(() -> fonts.getCount() >= 23);
        // The wait accepts 23 or more, and this exact check then fails on any extra font.
        assertEquals(23, fonts.getCount());
        CustomFont font = fonts.getFont(1);
        assertTrue(font.isFromAssets());
        assertEquals("fonts/font1.otf", font.getPath());
        assertNotNull(font.getTypeface());
    }

    @Test
    public void newCustomFontKeepsTheStoredFontsAfterADeletedOne() throws Exception {
        Context context = AppContext.getContext();
        // Real font files are copied into the files folder so the manager can open them.
        File kept = copyAsset(context, "fonts/font2.ttf");
        File added = copyAsset(context, "fonts/font3.ttf");
        // key 1000 names a font file deleted since, 1001 one still there
        SharedPreferences stored = context.getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE);
        // commit writes the preferences synchronously, so they are stored before the new
        // FontManager starts reading them.
        stored.edit().putString("1000", new File(context.getFilesDir(), "gone.ttf").getPath())
                .putString("1001", kept.getPath()).commit();
        // A fresh manager, so that it reads the preferences written just above.
        FontManager fonts = new FontManager();
        fonts.start();
        // Waits until stored font 1001 has loaded; missing file 1000 must not stop the loading.
        await(() -> fonts.getFont(1001) != null);

        // The new font gets an id of its own, and the checks after it show it overwrote neither
        // font 1001 nor its stored path.
        CustomFont font = fonts.addCustomFont(added.getPath());
        assertEquals(added.getPath(), fonts.getFont(font.getId()).getPath());
        assertEquals(kept.getPath(), fonts.getFont(1001).getPath());
        assertEquals(kept.getPath(), stored.getString("1001", null));
    }

    private static File copyAsset(Context context, String name) throws Exception {
        // Keeps only the last path segment, e.g. "fonts/font2.ttf" becomes font2.ttf in the files
        // folder. REPLACE_EXISTING allows the copy to run again over an earlier one.
        File file = new File(context.getFilesDir(), new File(name).getName());
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void framePackFlagsAnswerTheirOwnQuestion() {
        // Pack 93 is recolorable and pack 50 is not. Pack 93 also counts as not downloaded.
        assertTrue(FrameManager.isPackRecolorable(93));
        assertFalse(FrameManager.isPackRecolorable(50));
        assertFalse(FrameManager.isPackDownloaded(93));
    }

    @Test
    public void packRangeEndsBeforeItsFirstIdPlusCount() throws Exception {
        FrameManager frames = FrameManager.getInstance();
        await(() -> frames.getClipart(20) != null);
        // pack 21 holds 226 cliparts from 2100
        assertEquals(21, frames.getPackIdForClipart(2325));
        assertEquals(0, frames.getPackIdForClipart(2326));
    }

    /** A custom clipart whose file is no picture, loaded the way App does it. */
    private static FrameManager loadBrokenCustomClipart() throws Exception {
        // A file of plain text bytes is stored under key 110000, the key read from
        // CUSTOM_DECOR_PATH.
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "custom.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        context.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE).edit()
                .putString("110000", file.getPath()).commit();
        // Lets the loaders started at app start finish first, so they do not run alongside the
        // reload that setSource starts.
        joinFrameLoaders();
        FrameManager.getInstance().setSource(new DecorPackConfig());
        // Waits for that reload, so the caller sees the custom clipart in place.
        joinFrameLoaders();
        return FrameManager.getInstance();
    }

    private static void joinFrameLoaders() throws InterruptedException {
        // Joins every live thread whose class is nested in FrameManager (its name starts with
        // "FrameManager$"), waiting up to 10 seconds for each one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(FrameManager.class.getName() + "$")) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void customClipartIsListedOnce() throws Exception {
        FrameManager frames = loadBrokenCustomClipart();
        // The file was loaded twice, by the start-up load and by setSource, and it must still be
        // listed only once.
        assertEquals(1, frames.getCustomCliparts().size());
        // Removes the custom clipart from the shared FrameManager again.
        frames.removeCustomClipart(110000);
    }

    @Test
    public void clipartIconThatFailsToRenderIsNotCached() throws Exception {
        FrameManager frames = loadBrokenCustomClipart();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The view's id is the clipart id to render. The task runs here on the test thread.
        view.setId(110000);
        ClipartCache cache = ClipartCache.getInstance();
        cache.createIconTask(view, 0).run();
        // The file is no picture, so rendering fails, and neither the clipart's flag nor the
        // bitmap cache may keep a result.
        assertFalse(frames.getClipart(110000).isCached());
        assertNull(cache.bitmapCache.get(110000));
        frames.removeCustomClipart(110000);
    }

    @Test
    public void forcedBlurIsRebuiltForANewPictureOfTheSameSize() {
        Bitmap red = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // Starts with no blurred bitmap. The second update is forced and has the same 400x600
        // size, and its centre pixel must come out blue, not red.
        BitmapCache.recycleBlurredBitmap();
        BitmapCache.updateBlurredBitmap(red, false);
        BitmapCache.updateBlurredBitmap(blue, true);
        assertEquals(Color.BLUE, BitmapCache.getBlurredBitmap().getPixel(100, 150));
    }

    @Test
    public void removingAFontRangeDropsTheStylesUsingItsFonts() {
        TextCookieStorage storage = TextCookieStorage.getInstance();
        // Creates the storage folder so that saveCookies can write its file.
        new File(storage.getCookiesFilePath()).getParentFile().mkdirs();
        TextCookie packFont = new TextCookie();
        packFont.setId(1);
        packFont.setFontId(110);
        TextCookie otherFont = new TextCookie();
        otherFont.setId(2);
        otherFont.setFontId(3);
        storage.saveCookies(Arrays.asList(packFont, otherFont));
        // The styles are saved to the file and also put in memory.
        storage.putCookie(packFont);
        storage.putCookie(otherFont);
        // Font 110 falls between 100 and 120 but font 3 does not, so only style 1 must go.
        storage.removeCookiesByFont(100, 120);
        Vector<TextCookie> left = storage.getCookies(false);
        assertFalse(left.contains(packFont));
        assertTrue(left.contains(otherFont));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void cancelledRotationLetsTheNextTouchDrag() {
        TransformOverlay overlay = new TransformOverlay(RuntimeEnvironment.getApplication());
        overlay.setViewSize(400, 400);
        overlay.setContentRect(new Rect(0, 0, 400, 400));
        ObjectCookies object = new ObjectCookies(1, "sticker");
        // Half of the 400 px view, so the object covers 100..300 on both axes.
        object.width = 0.5f;
        object.height = 0.5f;
        overlay.attach(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), object, null, false);
        overlay.setEnabled(true);
        // the object covers 100..300: its top-left corner rotates, the gesture is cancelled
        overlay.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        overlay.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 120));
        overlay.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 80, 120));
        // The angle after the cancelled rotation, which the next gesture must leave as it is.
        float angle = object.cookies.getAngle();
        // A press at the centre that moves 40 px right drags the object. Its left offset goes from
        // 100/400 = 0.25 to 0.25 + 40/400 = 0.35.
        overlay.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        overlay.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 200));
        assertEquals(angle, object.cookies.getAngle(), 0.001f);
        assertEquals(0.35f, object.cookies.getLeftOffset(), 0.001f);
    }

    @Test
    public void bitmapAttachedBeforeTheContentRectIsPlacedAtItsOwnSize() {
        TransformOverlay overlay = new TransformOverlay(RuntimeEnvironment.getApplication());
        ObjectCookies object = new ObjectCookies(1, "sticker");
        // No view size or content rect is set before attach, so the object keeps ratio 1 and
        // offset 0.
        overlay.attach(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), object, null, false);
        assertEquals(1f, object.ratioX, 0.001f);
        assertEquals(0f, object.cookies.getLeftOffset(), 0.001f);
    }

    /** A text style list with remove buttons, shown in an activity. */
    private static RecyclerView showTemplates(Vector<TextCookie> cookies) {
        // setup takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TextTemplateAdapter(activity, "Text", cookies, -1, 0, 400, true, true));
        activity.setContentView(list);
        // Running the main looper lets the list lay out, so view holders exist for every position.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void removingTwoTemplatesRemovesTheTappedOnes() {
        Vector<TextCookie> cookies = new Vector<>();
        for (int id = 1; id <= 3; id++) {
            TextCookie cookie = new TextCookie();
            cookie.setId(id);
            cookies.add(cookie);
        }
        RecyclerView list = showTemplates(cookies);
        // The third row's button is taken before any click, because removing row 0 moves the rows
        // up. After both clicks only the style with id 2 is left.
        View third = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.remove_template);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_template).performClick();
        third.performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemId(0));
    }

    /** Waits for the first row's miniature to be rendered and shown. */
    private static Bitmap awaitMiniature(RecyclerView list) throws Exception {
        // A one-element array lets the lambda hand the view back out.
        ImageView[] image = new ImageView[1];
        await(() -> {
            // Each poll moves the main looper on by 100 ms, so results posted from the rendering
            // thread arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            image[0] = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view);
            return image[0].getDrawable() != null;
        });
        return ((BitmapDrawable) image[0].getDrawable()).getBitmap();
    }

    @Test
    public void templateListShownAgainRendersItsItems() throws Exception {
        Vector<TextCookie> cookies = new Vector<>();
        cookies.add(new TextCookie());
        RecyclerView list = showTemplates(cookies);
        awaitMiniature(list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Taking the adapter off and putting it back rebinds the row. The miniature shown
        // afterwards must not be a recycled bitmap.
        list.setAdapter(null);
        list.setAdapter(adapter);
        assertFalse(awaitMiniature(list).isRecycled());
    }

    @Test
    public void wideMultilineTemplateIsCutToTheItemWidth() throws Exception {
        Gson gson = TextCookieStorage.getInstance().getGson();
        // Text, line count and alpha are set in the JSON tree and read back through the storage's
        // own Gson.
        JsonObject json = gson.toJsonTree(new TextCookie()).getAsJsonObject();
        json.addProperty("text", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM\nM");
        json.addProperty("linesCount", 2);
        json.addProperty("colorAlpha", 255);
        Vector<TextCookie> cookies = new Vector<>();
        cookies.add(gson.fromJson(json, TextCookie.class));
        Bitmap miniature = awaitMiniature(showTemplates(cookies));
        // the widest line is cut to 97% of the 400 px item, centred: the side columns stay clear
        for (int y = 0; y < miniature.getHeight(); y++) {
            for (int x = 0; x < 5; x++) {
                assertEquals(0, Color.alpha(miniature.getPixel(x, y)));
            }
        }
    }
}
