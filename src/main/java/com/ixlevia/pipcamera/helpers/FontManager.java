/*
 * Keeps one id-keyed table of every font the text tools can use, filled from three sources:
 * built-in defaults, user-added font files whose paths are kept in SharedPreferences, and
 * downloaded packs whose files get consecutive id ranges. start() runs loadPackRanges on a
 * background thread, which loads defaults, then stored custom fonts, then each pack in ascending
 * pack-id order. packRanges ties each pack id to its inclusive id range and serves loading,
 * removal, id listing and reverse lookup. All lookups read fontsById, so a font is visible as soon
 * as it is put there.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontProvider;
import com.ixlevia.photostudio.utils.TextCookieStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FontManager extends FontProvider {

    /**
     * Inclusive id ranges, one per pack. The first five add n to the start and so span n+1 ids (18
     * to 46 is 29 ids); the rest use start+n-1 and span n ids. Traced through, the ranges are
     * 18–46, 58–63, 64–72, 73–85, 86–90, 91–146, 147–175, 176–205, 206–281, 282–323 and 324–338;
     * ids 47 to 57 fall in no range.
     */
    private static int firstPackStart = 18;
    private static int firstPackEnd = firstPackStart + 28;
    private static int secondPackStart = firstPackEnd + 12;
    private static int secondPackEnd = secondPackStart + 5;
    private static int thirdPackStart = secondPackEnd + 1;
    private static int thirdPackEnd = thirdPackStart + 8;
    private static int fourthPackStart = thirdPackEnd + 1;
    private static int fourthPackEnd = fourthPackStart + 12;
    private static int fifthPackStart = fourthPackEnd + 1;
    private static int fifthPackEnd = fifthPackStart + 4;
    private static int sixthPackStart = fifthPackEnd + 1;
    private static int sixthPackEnd = sixthPackStart + 56 - 1;
    private static int seventhPackStart = sixthPackEnd + 1;
    private static int seventhPackEnd = seventhPackStart + 29 - 1;
    private static int eighthPackStart = seventhPackEnd + 1;
    private static int eighthPackEnd = eighthPackStart + 30 - 1;
    private static int ninthPackStart = eighthPackEnd + 1;
    private static int ninthPackEnd = ninthPackStart + 76 - 1;
    private static int tenthPackStart = ninthPackEnd + 1;
    private static int tenthPackEnd = tenthPackStart + 42 - 1;
    private static int eleventhPackStart = tenthPackEnd + 1;
    private static int eleventhPackEnd = eleventhPackStart + 15 - 1;

    /**
     * Custom fonts use ids from 1000 up. On load this counter moves past the key of each stored
     * custom font found.
     */
    private int nextCustomId = 1000;

    /**
     * Pack id to its {start, end} pair, both ends inclusive; filled only in loadPackRanges.
     */
    private Hashtable<Integer, int[]> packRanges = new Hashtable<>();
    private Vector<CustomFont> defaultFonts = new Vector<>();
    /**
     * User-added fonts in the order they were found or added; getFonts(0) shows them newest first.
     */
    private Vector<CustomFont> customFonts = new Vector<>();
    /**
     * Custom font ids whose stored or measured flag says the font cannot draw the test character.
     */
    private HashSet<Integer> unsupportedFontIds = new HashSet<>();
    /**
     * Single lookup table for default, custom and pack fonts; Hashtable methods lock the table
     * itself, which is why loops over its values synchronize on it.
     */
    private Hashtable<Integer, CustomFont> fontsById = new Hashtable<>();

    /**
     * The j-th name from the pack directory listing gets id start+j, so for range 58–63 names[0]
     * becomes 58 and names[5] becomes 63. Any exception ends the loop with no report, keeping the
     * fonts already registered.
     */
    private void loadPackFonts(int start, int end, int packId, String path) {
        try {
            Context context = AppContext.getContext().getApplicationContext();
            path = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(context), path);
            String[] names = new File(path).list();
            for (int j = 0, i = start; i <= end; i++, j++) {
                CustomFont font = new CustomFont(path + names[j], i,
                                    packId, false);
                registerFont(font);
            }
        } catch (Exception ignored) {    
        }
    }

    /**
     * Keeps the first font registered under an id; a later one with the same id is dropped.
     */
    private void registerFont(CustomFont font) {
        int id = font.getId();
        if (!fontsById.containsKey(id)) {
            fontsById.put(id, font);
        }
    }    

    /**
     * Draws one test character in the font onto a blank 100×100 bitmap and compares it with a
     * blank copy taken before drawing; if no pixel changed, the font drew nothing and the method
     * returns false. Both bitmaps are recycled before returning.
     */
    private boolean supportsCyrillic(String path) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap second = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(14);
        Typeface font = Typeface.createFromFile(path);
        p.setTypeface(font);
        String text = "\u0419";
        Rect r = new Rect();
        p.getTextBounds(text, 0, text.length(), r);
        // Integer division centres the text box: a glyph 10 pixels wide starts at x = 45.
        c.drawText(text, (100 - r.width()) / 2,
                (100 + r.height()) / 2, p);
        
        boolean hasCyrillic = !second.sameAs(bitmap);
        second.recycle();
        bitmap.recycle();
        return hasCyrillic;
    }

    /**
     * The list order matters: packs are sorted by id and take ranges by position, so the pack with
     * the smallest id gets 18–46, the next 58–63, and so on.
     */
    private void loadPackRanges() {
        List<int[]> rangesList = new ArrayList<>();
        rangesList.add(new int[]{firstPackStart, firstPackEnd});
        rangesList.add(new int[]{secondPackStart, secondPackEnd});
        rangesList.add(new int[]{thirdPackStart, thirdPackEnd});
        rangesList.add(new int[]{fourthPackStart, fourthPackEnd});
        rangesList.add(new int[]{fifthPackStart, fifthPackEnd});
        rangesList.add(new int[]{sixthPackStart, sixthPackEnd});
        rangesList.add(new int[]{seventhPackStart, seventhPackEnd});
        rangesList.add(new int[]{eighthPackStart, eighthPackEnd});
        rangesList.add(new int[]{ninthPackStart, ninthPackEnd});
        rangesList.add(new int[]{tenthPackStart, tenthPackEnd});
        rangesList.add(new int[]{eleventhPackStart, eleventhPackEnd});

        int i = 0;
        // Defaults and custom fonts go in first so registerFont, which never overwrites, cannot
        // let a pack font hide one of them.
        loadDefaultFonts();
        loadCustomFonts();
        
        List<ContentPack> packs = AppContext.getPackRegistry().getPacksForTab(8);
        // Ascending by pack id, compared directly rather than by subtracting ids.
        Collections.sort(packs, new Comparator<ContentPack>() {
            @Override
            public int compare(ContentPack lhs, ContentPack rhs) {
                return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
            }
        });
        
        for (ContentPack pack : packs) {
            packRanges.put(pack.getId(), rangesList.get(i++));
            // Only packs that report needsLoading have their files read now; the others still get
            // a range, so getPackIds, findPackId and removePack work for them.
            if (pack.needsLoading()) {
                loadPack(pack.getId());
            }
        }
    }

    /**
     * Fixed built-in list: entries with a path name files under fonts/, the rest use the second
     * constructor with a family name such as "serif".
     */
    private List<CustomFont> createDefaultFontList() {
        List<CustomFont> list = new ArrayList<>();
        list.add(new CustomFont("fonts/JustOldFashion.ttf", 10, 0, true));
        list.add(new CustomFont("fonts/azoft-sans.ttf", 11, 0, true));
        list.add(new CustomFont("fonts/Comfortaa-Regular.ttf", 12, 0, true));
        list.add(new CustomFont("fonts/DISCO___.ttf", 13, 0, true));
        list.add(new CustomFont("fonts/goodfoot.ttf", 14, 0, true));
        list.add(new CustomFont("fonts/Gota.otf", 15, 0, true));
        list.add(new CustomFont("fonts/ss.ttf", 16, 0, true));
        list.add(new CustomFont("fonts/Redressed.ttf", 17, 0, true));
        list.add(new CustomFont("fonts/font1.otf", 1, 0, true));
        list.add(new CustomFont("fonts/font2.ttf", 2, 0, true));
        list.add(new CustomFont("fonts/font3.ttf", 3, 0, true));
        list.add(new CustomFont("fonts/font4.otf", 4, 0, true));
        list.add(new CustomFont("fonts/font5.ttf", 5, 0, true));
        list.add(new CustomFont("fonts/font6.ttf", 6, 0, true));
        list.add(new CustomFont("sans-serif", 1, 7, 0));
        list.add(new CustomFont("monospace", 0, 8, 0));
        list.add(new CustomFont("serif", 1, 9, 0));
        list.add(new CustomFont("sans-serif", 0, -1, 0));
        list.add(new CustomFont("sans-serif", 2, -2, 0));
        list.add(new CustomFont("sans-serif", 3, -3, 0));
        list.add(new CustomFont("serif", 0, -4, 0));
        list.add(new CustomFont("serif", 2, -5, 0));
        list.add(new CustomFont("serif", 3, -6, 0));
        return list;
    }

    /**
     * Puts each default with put, which, unlike registerFont, replaces an entry already held under
     * the same id.
     */
    private void loadDefaultFonts() {
        defaultFonts.clear();
        defaultFonts.addAll(createDefaultFontList());
        for (CustomFont font : defaultFonts) {
            fontsById.put(font.getId(), font);
        }
    }

    /**
     * Scans preference keys "1000" to "1100". Entries whose file no longer exists are skipped and
     * their keys may be taken again. A missing "<id>ru" flag counts as supporting Cyrillic.
     */
    private synchronized void loadCustomFonts() {
        // Any exception ends the scan silently, keeping the fonts already added.
        try {
            SharedPreferences preferences = AppContext.getContext().getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE);
            for (int i = 1000; i <= 1100; i++) {
                String path = preferences.getString(String.valueOf(i), null);
                if (path != null && new File(path).exists()) {
                    CustomFont font = new CustomFont(path, i, 0, false);
                    customFonts.add(font);
                    // After the scan this is one past the highest stored key, e.g. keys 1000 and
                    // 1004 leave 1005; with none found it stays 1000.
                    nextCustomId = i + 1;
                    fontsById.put(font.getId(), font);

                    boolean isFontSupportsCyrillic = preferences.getBoolean(String.valueOf(i) + "ru", true);
                    if (!isFontSupportsCyrillic) {
                        unsupportedFontIds.add(i);
                    }
                }
            }
        } catch (Exception ignored) {    
        }
    }

    @Override
    public CustomFont getFont(int id) {
        return fontsById.get(id);
    }

    @Override
    public synchronized CustomFont addCustomFont(String path) {
        // A path already added (exact string match) returns the existing font, so no key is
        // written and no id is used.
        for (CustomFont font : customFonts) {
            if (font.getPath().equals(path)) {
                return font;
            }
        }

        // When the counter reaches 1099 it restarts at 1000 before use, so ids from this method
        // run 1000 to 1098 and then reuse keys, replacing the path stored under that key.
        if (1099 == nextCustomId) {
            nextCustomId = 1000;
        }

        SharedPreferences preferences = AppContext.getContext().getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(String.valueOf(nextCustomId), path);

        // The Cyrillic check runs before apply, so the "ru" flag is saved together with the path.
        // The flag is written only when it is false; a flag left from the key's earlier font goes.
        boolean isSupportsCyrillic = supportsCyrillic(path);
        if (!isSupportsCyrillic) {
            unsupportedFontIds.add(nextCustomId);
            editor.putBoolean(String.valueOf(nextCustomId) + "ru", false);
        } else {
            unsupportedFontIds.remove(nextCustomId);
            editor.remove(String.valueOf(nextCustomId) + "ru");
        }
        // apply() writes the edits in the background; the in-memory tables below are updated at
        // once.
        editor.apply();

        CustomFont font = new CustomFont(path, nextCustomId, 0, false);
        customFonts.add(font);
        fontsById.put(font.getId(), font);
        // The counter moves on only after the font is stored, so the next call takes the following
        // key.
        nextCustomId++;
        return font;
    }

    @Override
    public Vector<CustomFont> getFonts(int packId, List<Integer> disabledIds) {
        Vector<CustomFont> fonts = new Vector<>();

        // Pack 0 lists custom fonts newest first, then all defaults, without consulting
        // disabledIds; for other packs each font's own pack id decides, and the order follows the
        // Hashtable's iteration.
        if (packId == 0) {
            // Reversing a copy leaves customFonts in insertion order.
            List<CustomFont> customFonts = new ArrayList<>(this.customFonts);
            Collections.reverse(customFonts);
            fonts.addAll(customFonts);
            fonts.addAll(defaultFonts);
        } else {
            synchronized (fontsById) {
                for (CustomFont font : fontsById.values()) {
                    if (font.getPackId() == packId && !disabledIds.contains(font.getId())) {
                        fonts.add(font);
                    }
                }
            }
        }
        return fonts;
    }

    @Override
    public Vector<CustomFont> getFavoriteFonts(List<Integer> disabledIds) {
        Vector<CustomFont> favoriteFonts = new Vector<>();
        synchronized (fontsById) {
            // Covers every source, defaults and custom fonts included, skipping ids in
            // disabledIds.
            for (CustomFont font : fontsById.values()) {
                if (font.isFavorite() && !disabledIds.contains(font.getId())) {
                    favoriteFonts.add(font);
                }
            }
        }

        return favoriteFonts;
    }

    /**
     * Loading runs on a plain background thread. Callers may see partly filled tables until it
     * finishes; loops over a table hold that table's lock meanwhile.
     */
    @Override
    public void start() {
        new Thread() {
            public void run() {
                loadPackRanges();
            }
        }.start();
    }

    @Override
    public Vector<CustomFont> getAllFonts() {
        // Returns a new Vector, so callers can change it without touching the table.
        return new Vector<>(fontsById.values());
    }

    @Override
    public Vector<CustomFont> getFonts(int packId) {
        return getFonts(packId, Collections.<Integer>emptyList());
    }

    @Override
    public int getCount() {
        // Counts fonts of all three sources, including only the pack fonts loaded so far.
        return fontsById.size();
    }

    @Override
    public Vector<Integer> getPackIds(int packId) {
        Vector<Integer> ids = new Vector<>();
        // Lists every id in the pack's range, loaded or not; range 58–63 gives the six ids 58 to
        // 63. Without a range, pack 0 gives the default font ids and any other pack an empty
        // Vector.
        int[] range = packRanges.get(packId);
        if (range != null) {
            for (int i = range[0]; i <= range[1]; i++) {
                ids.add(i);
            }
        } else {
            if (packId == 0) {
                for (CustomFont font : defaultFonts) {
                    ids.add(font.getId());
                }
            }
        }
        return ids;
    }

    @Override
    public int findPackId(int id) {
        // 0 is returned when no range holds the id, as for default and custom fonts and ids 47 to
        // 57; id 60 gives the pack that took 58–63.
        int packId = 0;
        // Locking packRanges keeps it from changing while its entries are walked.
        synchronized (packRanges) {
            for (Map.Entry<Integer, int[]> entry : packRanges.entrySet()) {
                int[] range = entry.getValue();
                if (id >= range[0] && id <= range[1]) {
                    packId = entry.getKey();
                    break;
                }
            }
        }
        return packId;
    }

    @Override
    public synchronized List<Integer> getUnsupportedFontIds() {
        // Returns a fresh list: custom ids flagged at load or add time, followed by a fixed list
        // of built-in ids.
        List<Integer> list = new ArrayList<Integer>(unsupportedFontIds);
        Integer[] builtInIds = {321, 290, 279, 275, 257, 242, 237, 230, 207, 184, 167, 46, 43, 42, 41, 39, 38, 31, 21, 20};
        list.addAll(Arrays.asList(builtInIds));
        return list;
    }

    @Override
    public void removePack(int packId) {
        int[] range = packRanges.get(packId);
        if (range != null) {
            try {
                int start = range[0];
                int end = range[1];
                // Saved text styles that use any id in the range are removed before the fonts
                // themselves. The range stays in packRanges, so loadPack can load the pack again;
                // failures here are swallowed.
                TextCookieStorage.getInstance().removeCookiesByFont(start, end);
                for (int i = start; i <= end; i++) {
                    fontsById.remove(i);
                }
            } catch (Exception ignored) {
            }
        } else {
            // A pack with no range is reported by an AssertionError rather than ignored.
            throw new AssertionError("Please add fonts parameters for pack: " + packId);
        }
    }

    @Override
    public boolean hasFavorites() {
        synchronized (fontsById) {
            for (CustomFont font : fontsById.values()) {
                if (font.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadPack(int packId) {
        int[] range = packRanges.get(packId);
        if (range == null) {
            throw new AssertionError("Please add fonts parameters for pack: " + packId);
        }
        // The pack's data path is turned into a pack directory under the app data dir by
        // loadPackFonts before its files are listed.
        String path = AppContext.getPackRegistry().getPack(packId).getDataPath();
        loadPackFonts(range[0], range[1], packId, path);
    }

    @Override
    public boolean containsFont(int id) {
        return fontsById.containsKey(id);
    }
}
