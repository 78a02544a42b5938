/*
 * Registers and queries effect packs on top of PackRegistry, keeping PackageItem entries in the
 * inherited packsById map. initPacks must run first: it adds seven fixed default ids, overlays
 * installed and active flags from the pack store and then fills purchasedIds. Type numbers 2, 4
 * and 7 map to fixed id arrays, and the list builders filter those ids by installed, active or
 * hidden flags. getRandomOrderedIds shuffles eligible ids and moves priority ids to the front.
 * Several overrides return fixed values or empty results.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.packs.PackContents;
import com.ixlevia.photostudio.utils.packs.PackItem;
import com.ixlevia.photostudio.utils.packs.PackRegistry;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.db.PackageItem;
import com.ixlevia.pipcamera_ce.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public final class PipEffectPackManager extends PackRegistry {
    /**
     * The same ids appear as an array and as a list: the array is used by isDefaultPack and
     * getIdsByType, the list by collectPacks, so both must change together.
     */
    private static final int[] DEFAULT_PACK_IDS = { 20001, 20002, 20003, 20004, 20005, 20006, 20007 };

    private static final List<Integer> DEFAULT_PACK_ID_LIST = Arrays.asList(20001, 20002, 20003, 20004,
                                                                            20005, 20006, 20007);

    private static final int[] TYPE_FOUR_PACK_IDS = {21, 86, 126, 131, 84, 129, 125, 71, 107, 132, 105, 160, 217};

    private static final int[] TYPE_SEVEN_PACK_IDS = {46, 51, 70, 83, 166, 184, 208, 205};

    /**
     * packId is ignored; every pack gets the same description.
     */
    public static String getDescription(Context context, int packId) {
        return context.getResources().getString(R.string.pack_pip_effects_2_description);
    }

    /**
     * Whichever id shows up first in priorities decides the result: 1 puts id1 after id2. If
     * neither id is listed, they count as equal, so a stable sort keeps their shuffled order.
     */
    private static int compareByPriority(final int[] priorities, final Integer id1, final Integer id2) {
        for (int id : priorities) {
            // The Integer arguments are unboxed for ==, so a null id throws.
            if (id1 == id) {
                return 1;
            }

            if (id2 == id) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Default packs come first in list order, then installed packs with a default id not yet
     * present, deduplicated by equals; ids outside the defaults are dropped.
     */
    public static List<ContentPack> collectPacks(List<ContentPack> installedPacks) {
        List<ContentPack> packs = new ArrayList<>();
        for (int id : DEFAULT_PACK_ID_LIST) {
            ContentPack pack = AppContext.getPackRegistry().getPack(id);
            if (pack != null && !packs.contains(pack)) {
                packs.add(pack);
            }
        }

        for (ContentPack pack : installedPacks) {
            if (isDefaultPack(pack.getId()) && !packs.contains(pack)) {
                packs.add(pack);
            }
        }

        return packs;
    }

    static boolean hasLargeMemory() {
        ActivityManager am = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A large memory class of at least 256 MB counts as large; no ActivityManager counts as 0
        // and gives false.
        return (am != null ? am.getLargeMemoryClass() : 0) >= 256;
    }

    private void initPurchasedIds() {
        List<Integer> appPacks = new ArrayList<>();
        appPacks.add(20001);
        // Every registered id except 20001.
        purchasedIds = new Vector<>(packsById.keySet());
        purchasedIds.removeAll(appPacks);
    }

    public static boolean isPackPurchased(final int effectTypeEnumValue) {
        // Maps an effect type to its pack id; purchased means that pack exists and is installed.
        int packId = EffectRegistry.getInstance().findPackId(effectTypeEnumValue);
        ContentPack pack = AppContext.getPackRegistry().getPack(packId);
        return pack != null && pack.isInstalled();
    }

    private static boolean isDefaultPack(final int packId) {
        for (int id : DEFAULT_PACK_IDS) {
            if (packId == id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ContentPack getPack(int packId) {
        return getPackageItem(packId);
    }

    @Override
    public ContentPack createPack(int packId, String name, String folder) {
        return createPackageItem(packId, name, folder);
    }

    @Override
    public List getSortedPacks(int type, Comparator comparator) {
        List<PackageItem> packages = new ArrayList<>();
        // Keeps only existing packs of the type that are not installed, in id order unless a
        // comparator is given.
        int[] ids = getIdsByType(type);
        for (int id : ids) {
            final PackageItem p = getPackageItem(id);
            if (p != null && !p.isInstalled()) {
                packages.add(p);
            }
        }

        if (comparator != null) {
            Collections.sort(packages, comparator);
        }

        return packages;
    }

    @Override
    public Vector getPacksByIds(List ids) {
        return sortPacks(ids, null);
    }

    public Vector<PackageItem> sortPacks(List<Integer> ids, Comparator<PackageItem> comparator) {
        Vector<PackageItem> packages = new Vector<>();
        // An id with no registered pack adds a null element, so the vector keeps one element per
        // id and any comparator must accept null.
        for (int id : ids) {
            packages.addElement(getPackageItem(id));
        }
        if (comparator != null) {
            Collections.sort(packages, comparator);
        }

        return packages;
    }

    @Override
    public Vector getSortedPacksByIds(int[] ids, Comparator comparator) {
        Vector<PackageItem> packages = new Vector<>();
        for (int id : ids) {
            packages.addElement(getPackageItem(id));
        }

        if (comparator != null) {
            Collections.sort(packages, comparator);
        }

        return packages;
    }

    @Override
    public Vector<Integer> filterIds(int[] ids, boolean withWatermark) {
        // getAllIds is empty here, so every comparison is 0 and the order comes from the shuffle
        // alone.
        int[] prioritiesIds = getAllIds();
        return getRandomOrderedIds(ids, withWatermark, prioritiesIds);
    }

    /**
     * Get the ids in random order. Priority ids are the most probably to be at the top of ids list.
     *
     * @param ids ids
     * @param withWatermark with watermark
     * @param prioritiesIds ids of the highest priority
     *
     * @return random list of ids
     */
    public Vector<Integer> getRandomOrderedIds(int[] ids, boolean withWatermark, final int[] prioritiesIds) {
        // Seeded from the clock, so each call gives a different order.
        Random rnd = new Random(System.currentTimeMillis());
        Vector<Integer> shuffledIds = new Vector<>();
        for (int id : ids) {
            PackageItem p = getPackageItem(id);
            // Missing, installed and hidden packs are skipped; with watermark, active packs are
            // skipped too.
            if (p == null || p.isInstalled() || p.isHidden()) {
                continue;
            }

            if (withWatermark && p.isActive()) {
                continue;
            }

            shuffledIds.addElement(id);
        }

        Collections.shuffle(shuffledIds, rnd);
        // Collections.sort is stable and puts priority ids last, earliest priority last of all;
        // reversing brings them to the front. E.g. priorities {7,3}, shuffled [3,5,7] sorts to
        // [5,3,7] and reverses to [7,3,5].
        Collections.sort(shuffledIds, (lhs, rhs) -> compareByPriority(prioritiesIds, lhs, rhs));
        Collections.reverse(shuffledIds);
        return shuffledIds;
    }

    @Override
    protected void addPack(int id, String name, String folder, boolean enabled, boolean premium) {
        // The first registration of an id wins; later calls with that id are ignored.
        if (!packsById.containsKey(id)) {
            PackageItem pack = createPackageItem(id, name, folder);
            if (!enabled) {
                pack.setActive(false);
            }
            if (premium) {
                pack.setInstalled(true);
            }
            packsById.put(id, pack);
        }
    }

    @Override
    protected void addDefaultPack(int resId, String name, boolean lockable) {
        // The name doubles as the folder, and lockable is passed as the enabled flag.
        addPack(resId, name, name, lockable, false);
    }

    public void savePack(PackageItem pack) {
        // An inactive pack's folder files are removed before the pack is stored.
        if (!pack.isActive() && hasPackFiles(pack.getFolder())) {
            removePackFiles(pack.getFolder());
        }

        AppContext.getPackStore().save(pack);
    }

    @Override
    public boolean isAvailable(int id, int type) {
        int[] ids = getIdsByType(type);

        for (int typeId : ids) {
            if (typeId == id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String[] getNames(Resources res) {
        return new String[0];
    }

    public PackageItem createPackageItem(int packId, String name, String folder) {
        return new PackageItem(packId, name, folder, 0);
    }

    @Override
    public void savePack(ContentPack pack) {
        savePack((PackageItem) pack);
    }

    @Override
    public boolean isEnabled(int packId) {
        PackageItem pack = getPackageItem(packId);
        // Id 0 is never enabled.
        return packId != 0 && pack != null && pack.isActive();
    }

    @Override
    public boolean isDownloaded(int packId) {
        PackageItem pack = getPackageItem(packId);
        return pack != null && pack.isInstalled();
    }

    @Override
    public void initPacks() {
        // Ids already registered by super keep their entries, since addPack ignores repeats; 20001
        // is added disabled and installed.
        super.initPacks();
        addPack(20001, "", "pipchristmas1", false, true);
        addDefaultPack(20002, "pipchristmas2", false);
        addDefaultPack(20003, "pipchristmas3", false);
        addDefaultPack(20004, "pipchristmas4_2", false);
        addDefaultPack(20005, "pipchristmas5", false);
        addDefaultPack(20006, "pipchristmas6", false);
        addDefaultPack(20007, "pipchristmas7_2", false);

        List<ContentPack> pipPacks = AppContext.getPackStore().readAll();
        for (int i = 0; i < pipPacks.size(); i++) {
            ContentPack pp = pipPacks.get(i);
            // Stored flags apply only to ids registered above; a disabled pack's folder leaves
            // packNames.
            PackageItem p = (PackageItem) packsById.get(pp.getId());
            if (p != null) {
                final boolean isEnabled = pp.isActive();
                p.setInstalled(pp.isInstalled());
                p.setActive(isEnabled);
                if (!isEnabled) {
                    packNames.remove(p.getFolder());
                }
            }
        }

        initPurchasedIds();
    }

    @Override
    public int[] getIdsByType(int type) {
        if (type == 2) {
            return DEFAULT_PACK_IDS;
        }

        if (type == 4) {
            return TYPE_FOUR_PACK_IDS;
        }

        if (type == 7) {
            return TYPE_SEVEN_PACK_IDS;
        }

        // Any other type uses the inherited mapping.
        return super.getIdsByType(type);
    }

    @Override
    public String getPackName(int packId) {
        Resources res = App.getInstance().getResources();

        switch (packId) {
            // The seven default ids have fixed string resources; any other id uses the inherited
            // name.
            case 20001:
                return res.getString(R.string.pack_pip_effects_fantasy);
            case 20002:
                return res.getString(R.string.pack_pip_effects_3_name);
            case 20003:
                return res.getString(R.string.pack_balls);
            case 20004:
                return res.getString(R.string.pack_pip_effects_12_merry_christam);
            case 20005:
                return res.getString(R.string.pack_pip_effects_crystals);
            case 20006:
                return res.getString(R.string.pack_pip_effects_happy_moments);
            case 20007:
                return res.getString(R.string.pack_pip_effects_hearts);

            default:
                return super.getPackName(packId);
        }
    }

    @Override
    protected void initNames() {
        super.initNames();
    }

    public PackageItem getPackageItem(int packId) {
        return (PackageItem) packsById.get(packId);
    }

    @Override
    public int[] getAllIds() {
        return new int[0];
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public PackItem getPackItem(int originalPackId) {
        // Ids below 157 give null.
        return createPackInfo(originalPackId);
    }

    @Override
    public String[] getPackFiles(int packId) {
        ContentPack pack = getPackageItem(packId);
        // An unknown id gives an empty array; otherwise the pack's contents must be PackContents.
        return pack == null ? new String[0] : ((PackContents) pack.getContents()).files;
    }

    @Override
    public int[] getRelatedIds(int packId) {
        ContentPack pack = getPackageItem(packId);
        return pack == null ? new int[0] : ((PackContents) pack.getContents()).childIds;
    }

    @Override
    public boolean isPremium(int packId) {
        return false;
    }

    public XorCipher createPackInfo(int originalPackId) {
        if (originalPackId >= 157) {
            return new XorCipher(originalPackId);
        }

        return null;
    }

    @Override
    public int getPackVersion(int packId) {
        int[] packIds = null;

        // Only 4 and 7 map to id arrays; the result is the first id from a random order of those
        // not installed, hidden or active, or −1 when none is left.
        switch (packId) {
        case 4:
            packIds = TYPE_FOUR_PACK_IDS;
            break;
        case 7:
            packIds = TYPE_SEVEN_PACK_IDS;
            break;
        }

        if (packIds != null) {
            Vector<Integer> v = filterIds(packIds, true);
            if (v.size() > 0) {
                return v.get(0);
            }
        }

        return -1;
    }

    @Override
    public List<PackageItem> getPacksByType(int type) {
        return new ArrayList<>();
    }

    @Override
    public List<PackageItem> getPacksByGroup(int group) {
        List<PackageItem> packages = new ArrayList<>();
        // Treats the group as a type and keeps only installed packs, the opposite of
        // getSortedPacks.
        int[] ids = getIdsByType(group);
        for (int id : ids) {
            PackageItem packageItem = getPackageItem(id);
            if (packageItem != null && packageItem.isInstalled()) {
                packages.add(packageItem);
            }

        }
        return packages;
    }

    @Override
    public Uri getPackUri(int packId) {
        return Uri.parse("file:///android_asset/" + getPackPath(packId));
    }

    @Override
    public String getPackPath(int packId) {
        final PackageItem p = getPackageItem(packId);
        // An unknown id falls back to packages/ps_pro.jpg.
        return p != null ? "packages/" + p.getFolder() + ".jpg" : "packages/ps_pro.jpg";
    }

    @Override
    public boolean isUpdatable(int packId) {
        return true;
    }

    @Override
    public int[] getSubIds(int packId) {
        return new int[0];
    }

    @Override
    public List<PackageItem> getPacksForTab(int tabId) {
        List<PackageItem> packages = new ArrayList<>();

        // Returns every registered pack of the type, whatever its flags.
        int[] packIds = getIdsByType(tabId);
        for (int id : packIds) {
            PackageItem pack = getPackageItem(id);
            if (pack != null) {
                packages.add(pack);
            }
        }

        return packages;
    }
}
