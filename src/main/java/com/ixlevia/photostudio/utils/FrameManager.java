/*
 * Keeps a singleton registry of cliparts by id, filled from a ClipartSource, the pack registry and
 * stored custom paths. setSource swaps the source and starts a thread. That thread loads custom
 * cliparts and records the range of each type 4 pack in packInfos. It then registers the source's
 * cliparts, creates vector pack cliparts and reloads custom ones. Lookups read clipartsById and
 * packInfos while that thread may still write them; the Hashtables are synchronized, but early
 * callers see a partial set. Pack ranges are half-open: firstId inclusive, lastId exclusive.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.packs.PackContents;
import com.ixlevia.photostudio.utils.packs.PackRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FrameManager {
	private static final FrameManager INSTANCE = new FrameManager();

	private Vector<Clipart> customCliparts;
	private Comparator<Clipart> comparator;
	/**
	 * loadCustomCliparts resets this and adds one for each stored path it finds.
	 */
	private int nextCustomId = 110000;
	private Hashtable<Integer, Clipart> clipartsById;
	private Hashtable<Integer, PackInfo> packInfos;
	private ClipartSource source;

	private FrameManager() {
		customCliparts = new Vector<>();
		clipartsById = new Hashtable<>();
		packInfos = new Hashtable<>();
		// Until setSource runs, every query goes to an EmptyStickerProvider.
		source = new EmptyStickerProvider();
	}

	/**
	 * Ids with no clipart or a null file name are skipped; a match needs the name to end in fn
	 * plus ".svg" or ".png".
	 */
	private Vector<Clipart> collectClipartsByFile(int[] range, final String fn) {
		String svgName = fn + ".svg";
		String pngName = fn + ".png";
		Vector<Clipart> result = new Vector<>();

		for (int i = range[0]; i < range[1]; i++) {
			if (clipartsById.containsKey(i)) {
				Clipart c = clipartsById.get(i);
				String clipartName = c.getFileName();
				if (clipartName != null && (clipartName.endsWith(svgName) || clipartName.endsWith(pngName))) {
					result.add(c);
				}
			}
		}
		return result;
	}

	/**
	 * Throws AssertionError for a pack the loading thread never recorded. With loadIfNeeded,
	 * missing file names are read from the registry once and kept in packInfo.paths.
	 */
	private void createPackCliparts(int packId, boolean loadIfNeeded) {
		PackInfo packInfo = packInfos.get(packId);
		if (packInfo == null) {
			throw new AssertionError("Please add stickers adding handler for packId: " + packId);
		}

		String prefix = packInfo.name;
		String[] fileNames = packInfo.paths;
		if (loadIfNeeded && fileNames == null) {
			fileNames = ((PackContents) AppContext.getPackRegistry().getPack(packId).getContents()).files;
			packInfo.paths = fileNames;
		}
		int count = packInfo.lastId - packInfo.firstId;
		// Ten percent of the pack, at least five: 80 cliparts give 8, and 30 give round(3.0) = 3,
		// raised to 5. On tablets every id is below upperBound.
		int freeCount = Math.round(0.10f * count);
		if (freeCount < 5) {
			freeCount = 5;
		}
		int upperBound = packInfo.firstId + (AppContext.isTablet() ? count : freeCount);

		if (fileNames == null) {
			for (int i = packInfo.firstId; i < packInfo.lastId; i++) {
				// Ids below upperBound get pack id 0 and the rest carry packId. Without file
				// names, each clipart's path is null.
				Clipart clipart = new Clipart(i, null, "", i < upperBound ? 0 : packId, 0);
				registerClipart(clipart);
			}
		} else {
			// fileNames[k] pairs with id firstId + k, so the array needs at least lastId - firstId
			// entries.
			for (int i = packInfo.firstId, k = 0; i < packInfo.lastId; i++, k++) {
				Clipart clipart = new Clipart(i, prefix + fileNames[k], "", i < upperBound ? 0 : packId, 0);
				registerClipart(clipart);
			}
		}
	}

	private void registerClipart(Clipart clipart) {
		clipartsById.put(clipart.getId(), clipart);
	}

	public static boolean isPackAvailable(int packId) {
		return getInstance().source.isPackLoaded(packId);
	}

	public static int getPackCount() {
		return INSTANCE.packInfos.size();
	}

	private Vector<Clipart> getClipartsInRange(int[] range) {
		Vector<Clipart> cliparts = new Vector<>();
		for (int i = range[0]; i < range[1]; i++) {
			if (clipartsById.containsKey(i)) {
				cliparts.add(clipartsById.get(i));
			}
		}
		return cliparts;
	}

	public static FrameManager getInstance() {
		return INSTANCE;
	}

	public static boolean isPackRecolorable(int packId) {
		return getInstance().source.isPackRecolorable(packId);
	}

	public static boolean isPackDownloaded(int packId) {
		return getInstance().source.isPackLoaded(packId);
	}

	public static boolean isPackPurchasable(int packId) {
		return getInstance().source.isPackFree(packId);
	}

	private void loadCustomCliparts() {
		try {
			SharedPreferences preferences = AppContext.getContext().getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);

			// Each preference key is a clipart id written as a decimal string. Stored paths whose
			// file no longer exists are skipped. Any exception silently ends the loading. Each
			// call loads the list afresh.
			customCliparts.clear();
			nextCustomId = 110000;
			for (int i = 110000; i <= 110100; i++) {
				String path = preferences.getString(String.valueOf(i), null);

				if (path != null && new File(path).exists()) {
					Clipart customClipart = new Clipart(i, path, "", 110000, 0);
					customCliparts.add(customClipart);
					nextCustomId++;
					clipartsById.put(customClipart.getId(), customClipart);
				}
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Order matters: packInfos must hold a pack before createPackCliparts runs for it, or it
	 * throws. Only vector packs get cliparts here; other packs wait for loadPack.
	 */
	private void startLoadingPacks() {
		new Thread() {
			@Override
			public void run() {
				loadCustomCliparts();

				Map<Integer, Pair<Integer, Integer>> metaInfo = source.getPackRanges();
				PackRegistry packRegistry = AppContext.getPackRegistry();
				for (int packId : packRegistry.getIdsByType(4)) {
					ContentPack pack = packRegistry.getPack(packId);
					Pair<Integer, Integer> range = metaInfo.get(packId);
					if (range != null) {
						// The pair is (first id, count), so lastId = first + count: (2000, 40)
						// covers ids 2000 to 2039.
						packInfos.put(packId, new PackInfo("/" + pack.getName() + "/", ((PackContents) pack.getContents()).files, range.first, range.first + range.second));
					}
				}

				for (Clipart clipart : source.getAllCliparts()) {
					registerClipart(clipart);
				}
				for (int packId : packRegistry.getIdsByType(4)) {
					if (packRegistry.getPack(packId).isVector()) {
						createPackCliparts(packId, false);
					}
				}

				loadCustomCliparts();
			}
		}.start();
	}

	public static boolean isCustomId(int clipartId) {
		return clipartId >= 110000 && clipartId <= 110099;
	}

	public static boolean isVectorPack(int packId) {
		return getInstance().source.isVectorPack(packId);
	}
	
	private void removeClipart(final int clipartId) {
		// Only a clipart that was present is unfavorited and loses its preview.
		Clipart clipart = clipartsById.remove(clipartId);
		if (clipart != null) {
			clipart.unfavorite();
			Clipart.removePreview(clipartId);
		}
	}

	public Vector<Clipart> getCustomCliparts() {
		return customCliparts;
	}

	public Vector<Clipart> getClipartsByFile(int packId, String fileName) {
		PackInfo info = packInfos.get(packId);
		if (info == null) {
			return new Vector<>();
		}
		return collectClipartsByFile(new int[] { info.firstId, info.lastId }, fileName);
	}

	/**
	 * The range is scanned in ascending id order, so without a comparator the result stays sorted
	 * by id.
	 */
	public Vector<Clipart> getSortedClipartsInRange(int[] range) {
		Vector<Clipart> cliparts = getClipartsInRange(range);
		if (comparator != null) {
			Collections.sort(cliparts, comparator);
		}
		return cliparts;
	}

	public void setSource(ClipartSource source) {
		this.source = source;
		startLoadingPacks();
	}

	public void removeCustomClipart(final int id) {
		if (clipartsById.containsKey(id)) {
			clipartsById.remove(id);
		}
		Iterator<Clipart> iterator = customCliparts.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getId() == id) {
				iterator.remove();
			}
		}
		SharedPreferences preferences = AppContext.getContext().getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// A null value removes the key from SharedPreferences, so the next load skips this id.
		editor.putString(String.valueOf(id), null);
		editor.apply();
	}

	public int getClipartCount() {
		return source.getClipartCount();
	}

	public Clipart getClipart(final int id) {
		return clipartsById.get(id);
	}

	/**
	 * Creates the cliparts of the given pack, loading its file names if needed.
	 * 
	 * @param packId
	 *            the pack whose cliparts are created.
	 */
	public void loadPack(int packId) {
		createPackCliparts(packId, true);
	}

	public Vector<Clipart> getAllCliparts() {
		Comparator<Clipart> comparator = new Comparator<Clipart>() {
			@Override
			public int compare(Clipart first, Clipart second) {
				return first.getId() - second.getId();
			}
		};

		Vector<Clipart> result = new Vector<>();
		for (Enumeration<Clipart> e = clipartsById.elements(); e.hasMoreElements();) {
			result.addElement(e.nextElement());
		}

		// The list holds every registered clipart, custom ones included, and is sorted by
		// ascending id.
		Collections.sort(result, comparator);
		return result;
	}

	public Vector<Clipart> getSortedCliparts() {
		return getSortedClipartsInRange(new int[] { 0, source.getClipartCount() });
	}

	/**
	 * Each id from source.getPackIds is looked up as a clipart id. Ids not yet registered are
	 * skipped. Each pack id appears once, in first-seen order.
	 */
	public List<Integer> getPackIds() {
		List<Integer> packIds = new ArrayList<>();

		for (int id : source.getPackIds()) {
			Clipart clipart = getClipart(id);
			if (clipart == null) {
				continue;
			}
			int packId = clipart.getPackId();
			if (!packIds.contains(packId)) {
				packIds.add(packId);
			}
		}
		return packIds;
	}

	/**
	 * Linear search over the recorded ranges; returns 0 when no range contains the id.
	 */
	public int getPackIdForClipart(int clipartId) {
		for (int packId : packInfos.keySet()) {
			PackInfo info = packInfos.get(packId);
			if ((info.firstId <= clipartId) && (clipartId < info.lastId)) {
				return packId;
			}
		}
		return 0;
	}

	/**
	 * Throws AssertionError for an unrecorded pack. Otherwise removes every id in its range,
	 * tolerating ids already gone.
	 */
	public void removePack(int packId) {
		PackInfo packInfo = packInfos.get(packId);
		if (packInfo == null) {
			throw new AssertionError("Please add stickers parameters for pack: " + packId);
		}
		for (int i = packInfo.firstId; i < packInfo.lastId; i++) {
			removeClipart(i);
		}
	}

	public Vector<Clipart> getPackCliparts(int packId) {
		PackInfo info = packInfos.get(packId);
		if (info == null) {
			return new Vector<>();
		}
		return getClipartsInRange(new int[] { info.firstId, info.lastId });
	}

	private static class PackInfo {
		private String name;
		private String[] paths;
		private int firstId;
		private int lastId;

		PackInfo(String name, String[] paths, int firstId, int lastId) {
			this.name = name;
			this.paths = paths;
			this.firstId = firstId;
			this.lastId = lastId;
		}
	}
}
