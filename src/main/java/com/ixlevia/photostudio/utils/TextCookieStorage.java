/*
 * Keeps the user's saved text styles in an in-memory table keyed by id, mirrored in a JSON file
 * called text_cookies.txt in the app data directory. The constructor reads that file, writes it
 * back (as an empty array if it was missing or unreadable), and fills the table. Each change reads
 * the file again, filters or extends the list, rewrites the whole file, and then updates the table
 * to match. addCookie replaces entries that match the new style, stamps the new id from its
 * last-used time, and drops the least recently used entry once the table passes 49.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TextCookieStorage {
	private String dataDir;
	/**
	 * In-memory mirror of the file; every read-only query works on this table and never on the
	 * file.
	 */
	private Hashtable<Long, TextCookie> cookiesById = new Hashtable<Long, TextCookie>();
	private Gson gson;
	private static TextCookieStorage instance = null;
	
	/**
	 * Sorts by last-used time, newest first. With lastUsed values of 200 and 100, diff is 100 and
	 * the result is -1, so 200 comes first. Only the sign of the long difference is returned, so
	 * the int result cannot overflow.
	 */
	private Comparator<TextCookie> cookieOrder = new Comparator<TextCookie>() {
        public int compare(TextCookie e1, TextCookie e2) {
        	long diff = e1.getLastUsed() - e2.getLastUsed();
        	return diff < 0 ? 1 : diff > 0 ? -1 : 0;
        }
    };

    public static TextCookieStorage getInstance() {
		if (instance == null) {
			instance = new TextCookieStorage();
		}
		return instance;
	}
	
	private TextCookieStorage() {
		try {
			dataDir = FileIOTools.getDataDir(AppContext.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadCookies();
	}
	
	/**
	 * Works from the file's contents, so an id that is cached but absent from the file stays in
	 * the cache. If the file cannot be read, neither the file nor the cache changes.
	 */
	private void removeCookies(ArrayList<Long> ids) {
		List<TextCookie> newlist = new ArrayList<TextCookie>();
		TextCookie[] cookiesArray = loadCookiesFromFile();

        if (cookiesArray != null) {
	    	for (TextCookie cookie : cookiesArray) {
	    		long id = cookie.getId();
	    		// The long id is boxed to Long, so indexOf matches by value against the boxed ids
	    		// in the list.
	    		int n = ids.indexOf(id);
	    		if (n == -1) {
	    			newlist.add(cookie);
	    		} else {
	    			removeCookieFromCache(id);
	    		}
	    	}
	    	
	    	saveCookies(newlist);
    	}
	}
	
	private void removeCookieFromCache(long id) {
		cookiesById.remove(id);
	}
	
	
	/**
	 * The list is sorted newest first, so lastElement is the least recently used cookie. Fonts are
	 * not checked here, so cookies with unsupported fonts can also be removed.
	 */
	private void removeOldest() {
		Vector<TextCookie> cookies = getSortedCookies(false, false);
		if (cookies.size() > 0) {
			removeCookie(cookies.lastElement().getId());
		} 
	}
	
	/**
	 * Keeps the first cookie met for each style, in Hashtable iteration order, and compares each
	 * cookie against every one already kept.
	 */
	private Vector<TextCookie> getUniqueCookies() {
        Vector<TextCookie> result = new Vector<>();
        for (TextCookie cookie : cookiesById.values()) {
            boolean exist = false;
            for (TextCookie resultCookie : result) {
                if (resultCookie.hasSameStyle(cookie)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                result.add(cookie);
            }
        }

        return result;
	}
	
	private void loadCookies() {
		TextCookie[] cookiesArray = loadCookiesFromFile();

        if (cookiesArray == null) {
        	cookiesArray = new TextCookie[0];
        }

        // Rewrites the file even when nothing was read, so a missing or unparsable file becomes an
        // empty JSON array.
        saveCookies(cookiesArray);

        for (TextCookie cookie : cookiesArray)
        	putCookie(cookie);
	}
	
	public Vector<TextCookie> getCookies(boolean checkFonts) {
		Vector<TextCookie> result = new Vector<>();

        // The unsupported-font list is fetched even when checkFonts is false; in that case it is
        // simply not used.
        List<Integer> fonts = AppContext.getFontManager().getUnsupportedFontIds();
		for (TextCookie cookie : cookiesById.values()) {
            if (checkFonts && fonts.contains(cookie.getFontId())) {
                continue;
            }
            result.add(cookie);
		}

		return result;
	}
	
	/**
	 * When unique is true, checkFonts is ignored and cookies with unsupported fonts can be
	 * returned.
	 */
	public Vector<TextCookie> getSortedCookies(boolean unique, boolean checkFonts) {
        Vector<TextCookie> result;
        if (unique) {
            result = new Vector<>(getUniqueCookies());
        } else {
            result = getCookies(checkFonts);
        }

		Collections.sort(result, cookieOrder);
        
		return result;
	}
	
	/**
	 * Removes cookies whose font id lies in the inclusive range start..end. Any exception is
	 * swallowed, so a failed removal or settings update leaves no trace.
	 */
	public void removeCookiesByFont(int start, int end) {
		try {
			ArrayList<Long> cookiesToRemove = new ArrayList<Long>();
			for (TextCookie cookie : cookiesById.values()) {
				int fontId = cookie.getFontId();
				if (fontId >= start && fontId <= end) {
					cookiesToRemove.add(cookie.getId());
				}
			}
			if (cookiesToRemove.size() > 0) {
				removeCookies(cookiesToRemove);

				// The saved editor font may now point past the end of the font list; in that case
				// it is reset to 0.
				if (AppContext.getSettings().getInt("TEXT_EDITOR_FONT") >= AppContext.getFontManager().getCount()) {
					AppContext.getSettings().putLong("TEXT_EDITOR_FONT", 0L);
				}
			}
        } catch (Exception ignored) {
        }
	}
	
	/**
	 * The cache entry is removed even when the file could not be read and so was not rewritten.
	 */
	public void removeCookie(long id) {
		List<TextCookie> newlist = new ArrayList<TextCookie>();
		TextCookie[] cookiesArray = loadCookiesFromFile();

        if (cookiesArray != null) {
	    	for (TextCookie cookie : cookiesArray) {
                if (cookie.getId() != id) {
	    			newlist.add(cookie);
                }
	    	}
	    	
	    	saveCookies(newlist);
    	}
		
		removeCookieFromCache(id);
	}

	public void putCookie(TextCookie cookie) {
	    // Locks this instance only around the table write; a cookie with the same id replaces the
	    // earlier one.
	    synchronized(this) {
	    	cookiesById.put(cookie.getId(), cookie);
	    }
	}

	/**
	 * Overwrites the whole file with the serialized list. An IOException is only printed, so the
	 * cache and the file can then differ. The writer is closed in finally on both paths.
	 */
	public void saveCookies(List<TextCookie> cookies) {
		FileWriter writer = null;

		try {
			String jsonCookies = getGson().toJson(cookies);

			writer = new FileWriter(getCookiesFilePath());
        	writer.write(jsonCookies);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileIOTools.close(writer);
		}
	}

	public void saveCookies(TextCookie[] cookies) {
		saveCookies(Arrays.asList(cookies));
	}

	/**
	 * Removes cookies whose texture id lies in the inclusive range start..end, then resets saved
	 * texture settings that refer to packs that are not installed.
	 */
	public void removeCookiesByTexture(int start, int end) {
		ArrayList<Long> cookiesToRemove = new ArrayList<Long>();
		for (TextCookie cookie: cookiesById.values()) {
			int textureId = cookie.getTextureId();
			if (textureId >=start && textureId <= end) {
				cookiesToRemove.add(cookie.getId());
			}
		}

		if (cookiesToRemove.size() > 0) {
			removeCookies(cookiesToRemove);
            // Reset the saved substrate texture when its pack is not installed
            if (AppContext.getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
                int substrateTextureId = AppContext.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
                // A stored -1 skips the pack lookup, so that setting is left as it is.
                if (substrateTextureId != -1) {
                    String textureName = TextureManager.getInstance().getPackName(substrateTextureId);
                    ContentPack pack = AppContext.getPackRegistry().findPack(textureName);
                    if (pack != null && !pack.isInstalled()) {
                        AppContext.getSettings().putLong("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", -1L);
                    }
                }
            }
            // Same for the collage frame texture
            int frameTextureId = AppContext.getSettings().getInt("COLLAGE_PICFRAMES_TEXTURE_ID2");
            String textureName = TextureManager.getInstance().getPackName(frameTextureId);
            ContentPack pack = AppContext.getPackRegistry().findPack(textureName);
            if (pack != null && !pack.isInstalled()) {
                AppContext.getSettings().putLong("COLLAGE_PICFRAMES_TEXTURE_ID2", 0L);
            }
		}
	}

	/**
	 * A cookie that isSameAs the new one is removed from both the file list and the cache, so the
	 * new cookie replaces it instead of being added next to it.
	 */
	public void addCookie(TextCookie newCookie) {
        TextCookie[] cookies = loadCookiesFromFile();
		try {
			if (cookies == null) {
				cookies = new TextCookie[0];
			}
			
			List<TextCookie> allCookies = new ArrayList<TextCookie>();
			allCookies.addAll(Arrays.asList(cookies));
			Iterator<TextCookie> iter = allCookies.iterator();
			while (iter.hasNext()) {
				TextCookie cookie = iter.next();
				if (cookie.isSameAs(newCookie)) {
					removeCookieFromCache(cookie.getId());
					iter.remove();
				}
			}

			newCookie.updateLastUsed();
			// The id is set to the last-used value just stamped, so the newest cookie also gets
			// the largest id.
			newCookie.setId(newCookie.getLastUsed());
			allCookies.add(newCookie);

			saveCookies(allCookies);

			putCookie(newCookie);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs outside the try, so it also runs after a failed add. Only one cookie is dropped per
		// call: going from 49 to 50 entries removes the least recently used one and leaves 49.
		if (cookiesById.size() > 49) {
			removeOldest();
		}
	}

	public boolean isEmpty() {
		return cookiesById.isEmpty();
	}
	public String getCookiesFilePath() {
		return dataDir + File.separatorChar + "text_cookies.txt";
	}
	
	/**
	 * Reads the number of bytes available() reports in a single read and decodes them as UTF-8.
	 * Any failure, including a missing file or bad JSON, returns null.
	 */
	public TextCookie[] loadCookiesFromFile() {
		InputStream input = null;
		try {
			input = new FileInputStream(getCookiesFilePath());

			byte[] buffer = new byte[input.available()];

			input.read(buffer);

			return getGson().fromJson(new String(buffer, "UTF-8"), TextCookie[].class);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileIOTools.close(input);
		}
		return null;
	}
	
	/**
	 * Built on first use and then reused. Special floating-point values such as NaN are allowed
	 * when writing, and adapters are registered for text-path cookies, shape and draw types, and
	 * Uri fields.
	 */
	public Gson getGson() {
		if (gson == null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gson = gsonBuilder.serializeSpecialFloatingPointValues()
					.registerTypeAdapter(TextPathDetails.TextPathCookie.class, new TextPathDetails.TextPathCookieAdapter())
					.registerTypeAdapter(DrawFigureBgHelper.ShapeType.class, new DrawFigureBgHelper.ShapeTypeAdapter())
					.registerTypeAdapter(DrawFigureBgHelper.DrawType.class, new DrawFigureBgHelper.DrawTypeAdapter())
				   .registerTypeAdapter(Uri.class, new UriTypeAdapter()).create();
		}
		
		return gson;
	}
}
