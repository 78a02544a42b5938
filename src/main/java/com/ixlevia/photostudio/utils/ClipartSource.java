/*
 * Supplies clipart data: per-pack flags, the full clipart list and count, pack ids, and pack
 * ranges that FrameManager reads as first id and count.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.List;
import java.util.Map;

public interface ClipartSource {
	boolean isPackAvailable(int packId);
	boolean isPackRecolorable(int packId);
	boolean isPackFree(int packId);
	boolean isPackLoaded(int packId);
	boolean isVectorPack(int packId);
	List<Clipart> getAllCliparts();
	int getClipartCount();
	Map<Integer, Pair<Integer, Integer>> getPackRanges();
	List<Integer> getPackIds();
}
