/*
 * Holds a fixed table of built-in text style presets keyed by negative ids, and splits them into
 * numbered groups by id range. The constructor fills the range table and then the preset table, so
 * both are ready before the one shared instance is handed out. getCookiesInRange scans every
 * preset and keeps those whose id falls inside the chosen group's inclusive bounds.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class TextCookieProvider {
	/**
	 * Created lazily on the first getInstance call and reused by every later call.
	 */
	private static TextCookieProvider instance = null;

	/**
	 * Maps a group number to its id bounds: first holds the upper (less negative) end and second
	 * holds the lower end, both inclusive.
	 */
	private Hashtable<Integer, Pair<Integer, Integer>> ranges;

	/**
	 * Preset id to preset; each key equals the id passed to the TextCookie factory on the same
	 * line.
	 */
	private Hashtable<Integer, TextCookie> cookies;

	public static TextCookieProvider getInstance() {
		if (instance == null)
			instance = new TextCookieProvider();
		return instance;
	}

	/**
	 * The ranges must match the ids put in initCookies, or presets fall outside every group.
	 */
	private TextCookieProvider() {
        ranges = new Hashtable<>();
        // Group 1 covers ids -23 through -2, which are the 22 presets built with
        // TextCookie.create.
        ranges.put(1, new Pair<>(-2, -23));
        // Group 2 covers ids -33 through -24, which are the 10 presets built with
        // TextCookie.createSized.
        ranges.put(2, new Pair<>(-24, -33));

        cookies = new Hashtable<Integer, TextCookie>();
        initCookies();
	}
	
	private void initCookies(){

        cookies.put(-2, TextCookie.create(-2, 100001150, 100001172));
        cookies.put(-3, TextCookie.create(-3, 100001151, 100001173));
        cookies.put(-4, TextCookie.create(-4, 100001152, 100001174));
        cookies.put(-5, TextCookie.create(-5, 100001153, 100001175));
        cookies.put(-6, TextCookie.create(-6, 100001154, 100001176));
        cookies.put(-7, TextCookie.create(-7, 100001155, 100001177));
        cookies.put(-8, TextCookie.create(-8, 100001156, 100001178));
        cookies.put(-9, TextCookie.create(-9, 100001157, 100001179));
        cookies.put(-10, TextCookie.create(-10, 100001158, 100001180));
        cookies.put(-11, TextCookie.create(-11, 100001159, 100001181));
        cookies.put(-12, TextCookie.create(-12, 100001160, 100001182));
        cookies.put(-13, TextCookie.create(-13, 100001161, 100001183));
        cookies.put(-14, TextCookie.create(-14, 100001162, 100001184));
        cookies.put(-15, TextCookie.create(-15, 100001163, 100001185));
        cookies.put(-16, TextCookie.create(-16, 100001164, 100001186));
        cookies.put(-17, TextCookie.create(-17, 100001165, 100001187));
        cookies.put(-18, TextCookie.create(-18, 100001166, 100001188));
        cookies.put(-19, TextCookie.create(-19, 100001167, 100001189));
        cookies.put(-20, TextCookie.create(-20, 100001168, 100001190));
        cookies.put(-21, TextCookie.create(-21, 100001169, 100001191));
        cookies.put(-22, TextCookie.create(-22, 100001170, 100001192));
        cookies.put(-23, TextCookie.create(-23, 100001171, 100001193));
        cookies.put(-24, TextCookie.createSized(-24, 100001194, 100001195, 64, 158, 6, 45, 26));
        cookies.put(-25, TextCookie.createSized(-25, 100001196, 100001197, 67, 191, 16, 29, 32));
        cookies.put(-26, TextCookie.createSized(-26, 100001198, 100001199, 65, 250, 6, 45, 24));
        cookies.put(-27, TextCookie.createSized(-27, 100001200, 100001201, 41, 250, 12, 29, 33));
        cookies.put(-28, TextCookie.createSized(-28, 100001212, 100001213, 26, 250, 37, 29, 40));
        cookies.put(-29, TextCookie.createSized(-29, 100001202, 100001203, 50, 250, 12, 29, 33));
        cookies.put(-30, TextCookie.createSized(-30, 100001204, 100001205, 42, 250, 12, 29, 33));
        cookies.put(-31, TextCookie.createSized(-31, 100001206, 100001207, 41, 250, 44, 29, 40));
        cookies.put(-32, TextCookie.createSized(-32, 100001208, 100001209, 50, 250, 44, 29, 40));
        cookies.put(-33, TextCookie.createSized(-33, 100001210, 100001211, 50, 77, 15, 29, 36));
	}

    /**
     * Returns the group's presets in Hashtable iteration order, not sorted by id. For example,
     * type 2 yields the 10 cookies with ids -33 to -24. A type with no entry in ranges makes
     * ranges.get return null, so the bounds check throws NullPointerException.
     */
    public Vector<TextCookie> getCookiesInRange(int type) {
        Vector<TextCookie> result = new Vector<TextCookie>();
        for (Map.Entry<Integer, TextCookie> entry : cookies.entrySet()) {
            TextCookie cookie = entry.getValue();
            // Because ids are negative, second is the lower bound and first is the upper bound: id
            // -24 passes for type 2 since -24 >= -33 and -24 <= -24.
            if (cookie.getId() >= ranges.get(type).second && cookie.getId() <= ranges.get(type).first) {
                result.add(cookie);
            }
        }

        return result;
    }
}
