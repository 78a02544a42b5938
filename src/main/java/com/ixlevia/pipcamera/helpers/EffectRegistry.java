package com.ixlevia.pipcamera.helpers;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.pipcamera.background.GravityParser;
import com.ixlevia.pipcamera.data.EffectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Effect ids and the packs that hold them, as PipEffect lays them out: 3000-3006 are bundled
 * (pack 20001), then each downloadable pack 20002-20007 holds six consecutive ids from 3007.
 */
public class EffectRegistry {
    private static final int FIRST_EFFECT_ID = 3000;
    private static final int BUNDLED_PACK_ID = 20001;
    private static final int BUNDLED_COUNT = 7;
    private static final int LAST_PACK_ID = 20007;
    private static final int PACK_SIZE = 6;

    private static EffectRegistry instance;
    private static final Random random = new Random();

    private final SparseArray<EffectCache> effects = new SparseArray<>();
    private final SparseArray<List<EffectCache>> packEffects = new SparseArray<>();
    private SparseIntArray gravities;

    private EffectRegistry() {
        // Builds every pack up front: 7 bundled effects plus 6 packs of 6 make 43 effects, ids
        // 3000 to 3042.
        for (int packId = BUNDLED_PACK_ID; packId <= LAST_PACK_ID; packId++) {
            int first = firstEffectId(packId);
            int count = packId == BUNDLED_PACK_ID ? BUNDLED_COUNT : PACK_SIZE;
            List<EffectCache> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The third argument is the effect's index within its pack, starting at 0.
                EffectCache effect = new EffectCache(first + i, packId, i);
                effects.put(first + i, effect);
                list.add(effect);
            }
            // Unmodifiable, so callers cannot change a pack's list.
            packEffects.put(packId, Collections.unmodifiableList(list));
        }
    }

    /**
     * Synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized EffectRegistry getInstance() {
        if (instance == null) {
            instance = new EffectRegistry();
        }
        return instance;
    }

    /**
     * Worked example: pack 20002 starts at 3000 + 7 + 0 = 3007, and pack 20007 starts at 3007 + 5
     * * 6 = 3037, holding 3037 to 3042.
     */
    private static int firstEffectId(int packId) {
        return packId == BUNDLED_PACK_ID ? FIRST_EFFECT_ID
                : FIRST_EFFECT_ID + BUNDLED_COUNT + (packId - BUNDLED_PACK_ID - 1) * PACK_SIZE;
    }

    /**
     * A random bundled effect, so it is always available.
     */
    public static int randomEffectId() {
        // nextInt(7) gives 0 to 6, so the ids are 3000 to 3006.
        return FIRST_EFFECT_ID + random.nextInt(BUNDLED_COUNT);
    }

    /**
     * The pack holding the effect, -1 for an unknown id.
     */
    public int findPackId(int effectId) {
        EffectCache effect = effects.get(effectId);
        return effect != null ? effect.getPackId() : -1;
    }

    public int getPackageId(int effectId) {
        return findPackId(effectId);
    }

    /**
     * Null for an unknown id.
     */
    public EffectCache getEffect(int effectId) {
        return effects.get(effectId);
    }

    /**
     * The pack's effects in id order; empty for an unknown pack.
     */
    public List<EffectCache> getEffects(int packId) {
        List<EffectCache> list = packEffects.get(packId);
        return list != null ? list : Collections.<EffectCache>emptyList();
    }

    /**
     * The gravity bits of the effect from R.raw.gravities, 0 when it has none.
     */
    public synchronized int getGravity(int effectId) {
        // Read on first use under the method lock, so the file is parsed only once.
        if (gravities == null) {
            gravities = new GravityParser(AppContext.getContext()).readGravities();
        }
        return gravities.get(effectId, 0);
    }

    /**
     * A downloaded pack replaces its effects' files, so their previews are rendered again.
     */
    public void loadPack(int packId) {
        for (EffectCache effect : getEffects(packId)) {
            // Unknown packs give an empty list, so nothing is removed for them.
            PreviewCache.getInstance().remove(effect.getEffectId());
        }
    }
}
