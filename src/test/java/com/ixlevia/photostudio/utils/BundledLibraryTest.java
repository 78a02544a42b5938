package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.packs.PackRegistry;
import com.ixlevia.pipcamera.helpers.FontManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * The bundled library App starts: stickers from DecorPackConfig, textures from
 * TextureInfoProvider, fonts from the assets. Robolectric has run App.onCreate before each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundledLibraryTest {

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void framesHoldDecorClipartsAndPackRanges() throws Exception {
        FrameManager frames = FrameManager.getInstance();
        await(() -> frames.getClipart(20) != null);
        assertEquals(21, frames.getClipartCount());
        assertNotNull(frames.getClipart(0));
        // DecorPackConfig's ranges of the sticker packs: 21 covers 2100..2325, 126 starts at 102700
        assertEquals(21, frames.getPackIdForClipart(2150));
        assertEquals(126, frames.getPackIdForClipart(102700));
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
        assertEquals(registry.getPack(22).getName(), textures.getPackName(240));
        assertEquals(registry.getPack(15).getName(), textures.getPackName(119));
        assertNull(textures.getPackName(35)); // bundled drawable, no pack
    }

    @Test
    public void fontsLoadFromAssets() throws Exception {
        FontProvider fonts = AppContext.getFontManager();
        // 14 asset fonts and 9 system families
        await(() -> fonts.getCount() >= 23);
        assertEquals(23, fonts.getCount());
        CustomFont font = fonts.getFont(1);
        assertTrue(font.isFromAssets());
        assertEquals("fonts/font1.otf", font.getPath());
        assertNotNull(font.getTypeface());
    }

    @Test
    public void newCustomFontKeepsTheStoredFontsAfterADeletedOne() throws Exception {
        Context context = AppContext.getContext();
        File kept = copyAsset(context, "fonts/font2.ttf");
        File added = copyAsset(context, "fonts/font3.ttf");
        // key 1000 names a font file deleted since, 1001 one still there
        SharedPreferences stored = context.getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE);
        stored.edit().putString("1000", new File(context.getFilesDir(), "gone.ttf").getPath())
                .putString("1001", kept.getPath()).commit();
        FontManager fonts = new FontManager();
        fonts.start();
        await(() -> fonts.getFont(1001) != null);

        CustomFont font = fonts.addCustomFont(added.getPath());
        assertEquals(added.getPath(), fonts.getFont(font.getId()).getPath());
        assertEquals(kept.getPath(), fonts.getFont(1001).getPath());
        assertEquals(kept.getPath(), stored.getString("1001", null));
    }

    private static File copyAsset(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), new File(name).getName());
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
