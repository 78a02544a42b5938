/*
 * Keeps an in-memory table of content packs keyed by integer id, with static id tables per pack
 * type, lookups by id or by key, localized display names and descriptions, and file cleanup under
 * the app's data directory. Subclasses supply pack creation, storage, availability rules, paths
 * and grouping through the abstract methods; the shared code here calls back into some of them,
 * such as addDefaultPack, isAvailable, getPackUri, getRelatedIds and savePack. The constructor
 * fills packNames through the overridable initNames and snapshots it, so later edits to packNames
 * never reach getPackNames. initPacks registers the built-in packs through addDefaultPack. State
 * changes such as markPurchased stay in memory until save or updatePack writes them through the
 * app's pack store.
 */
package com.ixlevia.photostudio.utils.packs;

import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.TextFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class PackRegistry<P extends ContentPack, E extends PackItem> {

	/**
	 * Ids returned for type 4: the first 27 are the ids registered as stickers in initPacks and
	 * the last 33 are the ids registered as cdecor packs, 60 entries in all.
	 */
	public static final int[] stickerPackIds = new int[] { 12, 14, 21, 25, 40, 49, 50, 55, 57, 58, 66, 69,
        71, 77, 86, 87, 90, 93, 101, 105, 108, 112, 123, 160, 161, 198, 207, 78, 79, 80, 81, 84,
        88, 92, 96, 106, 107, 110, 114, 115, 125, 126, 129, 131, 132, 133, 157, 162, 181, 183, 189,
        191, 192, 204, 206, 217, 218, 219, 220, 221 };
	
	/**
	 * Ids returned for type 5. This is exactly the union of texturePackIds (7 ids) and
	 * backgroundPackIds (22 ids), 29 entries, with the texture ids interleaved at the front and
	 * middle.
	 */
	public final static int[] decorPackIds = new int[] { 15, 20, 26, 27, 29, 22, 37, 41, 
        44, 46, 47, 51, 54, 60, 61, 70, 73, 83, 94, 99, 102, 109, 122, 166, 184, 190, 193, 205, 208 };
	
	/**
	 * Ids returned for type 7; every entry also appears in decorPackIds.
	 */
	public final static int[] backgroundPackIds = new int[] { 22, 37, 41, 44, 46, 47, 51, 54,
        70, 73, 83, 94, 99, 102, 109, 122, 166, 184, 190, 193, 205, 208 };
	
	/**
	 * Ids returned for type 8; the same 11 ids initPacks registers with fonts names.
	 */
	public final static int[] fontPackIds = new int[] { 16, 28, 30, 31, 35, 45, 76, 43, 89, 158, 200 };

	/**
	 * Ids returned for type 6; every entry also appears in decorPackIds.
	 */
	public final static int[] texturePackIds = new int[] { 15, 20, 26, 27, 29, 60, 61 };

	/**
	 * Snapshot of packNames taken once in the constructor, right after initNames; getPackNames
	 * hands out copies of it, so removeName never changes what it returns.
	 */
	protected Vector<String> initialPackNames;

	/**
	 * Live name list that hasPackName checks and removeName edits; it starts with whatever
	 * initNames adds.
	 */
	protected Vector<String> packNames = new Vector<>();

    /**
     * Not assigned in this class, so isPackPurchased depends on a subclass filling it first.
     */
    protected Vector<Integer> purchasedIds;

    /**
     * Central id-to-pack map that getPack, findPack, mergePack and getAllPacks all read. Hashtable
     * synchronizes each single call, but a scan across several calls, as in findPack, is not
     * atomic.
     */
    protected Hashtable<Integer, P> packsById = new Hashtable<>();
	
	/**
	 * Filled only by subclasses; this class only reads it or hands out copies.
	 */
	protected Vector<String> otherPackNames = new Vector<>();

    /**
     * The order matters: initNames must run before the snapshot. It is called from the
     * constructor, so a subclass override runs before that subclass's own field initializers and
     * can rely only on fields set up here.
     */
    public PackRegistry() {
        initNames();
        initialPackNames = new Vector<>(packNames);
    }
    
	/**
	 * Returns null for an id that has not been registered.
	 */
	public P getPack(int id) {
		return packsById.get(id);
	}
	
	/**
	 * Factory for the concrete pack type; not called by the shared code here.
	 */
	public abstract P createPack(int imageId, String name, String key);
	
	/**
	 * Linear scan over every registered pack that compares each pack's key with the argument
	 * through equals. Callers pass pack names and SKUs, so both must match a pack's key to be
	 * found. If two packs share a key, which one wins follows Hashtable enumeration order, which
	 * is not fixed. Returns null when nothing matches.
	 */
	public P findPack(Object key) {
		Enumeration<P> packs = packsById.elements();
		while (packs.hasMoreElements()) {
			P p = packs.nextElement();
			if (p.getKey().equals(key))
				return p;
		}
		return null;
	}

	/**
	 * Keeps the order given by PackTypes.getAll() and drops the three values 14, 0 and 8 wherever
	 * they appear.
	 */
	public List<Integer> getDisplayableIds() {
		List<Integer> ids = new ArrayList<>();
		for (int id : PackTypes.getAll())
			if (id != 14 && id != 0 && id != 8)
				ids.add(id);
		return ids;
	}

	/**
	 * getRecommendedPacks routes the related ids through this method.
	 */
	public abstract Vector<P> getPacksByIds(List<Integer> ids);

	public abstract Vector<P> getSortedPacksByIds(int[] ids, Comparator<P> comparator);

	public abstract List<P> getSortedPacks(int parentId, Comparator<P> comparator);
	
	protected abstract void addPack(int imageID, String packNameKey, String filePrefix, boolean groupable, boolean disabled);
	
	/**
	 * initPacks registers each built-in pack through this method, passing only an image id, a name
	 * key and a disabled flag.
	 */
	protected abstract void addDefaultPack(int imageID, String packNameKey, boolean disabled);
	
	/**
	 * Returns a fresh copy of the constructor-time snapshot, so callers may change it freely and
	 * removeName has no effect on it.
	 */
	public Vector<String> getPackNames() {
		return new Vector<>(initialPackNames);
	}

    /**
     * Edits only the live list: hasPackName stops matching the name, but getPackNames still lists
     * it.
     */
    public void removeName(String packName) {
        packNames.remove(packName);
    }

    public void notifyChanged(Integer... packIds) {
        // Nothing to do by default.
    }

	/**
	 * An unregistered id gives false instead of failing.
	 */
	public boolean isDownloaded(int packId) {
		P pack = getPack(packId);
		return pack != null && pack.isInstalled();
	}

	/**
	 * Same rule as isDownloaded: an unknown id counts as disabled.
	 */
	public boolean isEnabled(int packId) {
		P pack = getPack(packId);
		return pack != null && pack.isEnabled();
	}

	/**
	 * getPackKey calls this with 4 as the parent id to decide whether a pack gets the shared key.
	 */
	public abstract boolean isAvailable(int packId, int parentPackId);
	
	/**
	 * Maps a type code to one of the static tables: 4 stickers, 5 decor, 6 textures, 7
	 * backgrounds, 8 fonts. The shared arrays themselves come back, not copies, so writing into
	 * the result changes the table for every caller.
	 */
	public int[] getIdsByType(int packType) {
		if (packType == 4)
			return stickerPackIds;
		if (packType == 5)
			return decorPackIds;
		if (packType == 6)
			return texturePackIds;
		if (packType == 7)
			return backgroundPackIds;
		if (packType == 8)
			return fontPackIds;
		// Any other type code, for example 3, gets a new empty array rather than null, so callers
		// can loop over the result without a check.
		return new int[0];
	}

	public abstract Vector<Integer> filterIds(int[] idsArray, boolean filterNotAvailable);

	/**
	 * Resolves the name through findPack, which compares it with pack keys. The pack must exist
	 * and purchasedIds must already be filled by a subclass.
	 */
	public boolean isPackPurchased(String name) {
		P pack = findPack(name);

		return purchasedIds.contains(pack.getId());
	}

	/**
	 * Stops at the first pack that is not installed. An empty array gives false, and every id
	 * passed must be registered.
	 */
	public boolean hasUninstalled(int[] packIds) {
		for (int id : packIds) {
			P pack = getPack(id);
			if (!pack.isInstalled())
				return true;
		}
		return false;
	}
	
	/**
	 * Checks the live packNames list, so names taken out with removeName no longer match.
	 */
	public boolean hasPackName(String name) {
		return packNames.contains(name);
	}
	
	public boolean hasOtherPackName(String name) {
		return otherPackNames.contains(name);
	}
	
	public abstract String[] getNames(Resources r);

	/**
	 * Returns a copy, so changes by the caller do not reach otherPackNames.
	 */
	public Vector<String> getOtherPackNames() {
		return new Vector<>(otherPackNames);
	}
	
	/**
	 * Runs from the constructor before the snapshot is taken. These three names belong to the same
	 * packs that initPacks registers with the disabled flag set (ids 49, 55 and 123).
	 */
	protected void initNames() {
		packNames.add("stickers8");
		packNames.add("stickers6");
		packNames.add("stickers23");
	}

    /**
     * Only acts when a pack with the same id is already registered; otherwise both objects are
     * left untouched.
     */
    public void mergePack(P tempPack) {
        P pack = packsById.get(tempPack.getId());
        // The registered pack takes the incoming enabled flag but is marked uninstalled and is
        // stored through savePack before the temporary copy is changed.
        if (pack != null) {
            pack.setInstalled(false);
            pack.setEnabled(tempPack.isEnabled());

            // обнуляем версию
            pack.setVersion(0);
            savePack(pack);

            // The temporary copy is given the same uninstalled, version-0 state, so the two
            // objects agree after the merge. Its enabled flag is not touched.
            tempPack.setInstalled(false);
            tempPack.setVersion(0);
        }
    }

    /**
     * mergePack persists the registered pack through this method.
     */
    public abstract void savePack(P pack);

    public abstract void reload();

    /**
     * Initialize packs.
     */
    public void initPacks() {
        // Stickers are registered first. Only stickers6 (49), stickers8 (55) and stickers23 (123)
        // pass true for the disabled flag; every other built-in pack passes false.
        addDefaultPack(12, "stickers1_1", false);
        addDefaultPack(14, "stickers2_1", false);
        addDefaultPack(21, "stickers3", false);
        addDefaultPack(25, "stickers4", false);
        addDefaultPack(40, "stickers5", false);
        addDefaultPack(49, "stickers6", true);
        addDefaultPack(50, "stickers7_2", false);
        addDefaultPack(55, "stickers8", true);
        addDefaultPack(57, "stickers9", false);
        addDefaultPack(58, "stickers10", false);
        addDefaultPack(66, "stickers11", false);
        addDefaultPack(69, "stickers12", false);
        addDefaultPack(71, "stickers13_1", false);
        addDefaultPack(77, "stickers14", false);
        addDefaultPack(86, "stickers15", false);
        addDefaultPack(87, "stickers16", false);
        addDefaultPack(90, "stickers17", false);
        addDefaultPack(93, "stickers18_3", false);
        addDefaultPack(101, "stickers19", false);
        addDefaultPack(105, "stickers20", false);
        addDefaultPack(108, "stickers21", false);
        addDefaultPack(112, "stickers22", false);
        addDefaultPack(123, "stickers23", true);
        addDefaultPack(160, "stickers24", false);
        addDefaultPack(161, "stickers25", false);
        addDefaultPack(198, "stickers26", false);
        addDefaultPack(207, "stickers27", false);

        //cdecors
        addDefaultPack(78, "cdecor1", false);
        addDefaultPack(79, "cdecor2", false);
        addDefaultPack(80, "cdecor3", false);
        addDefaultPack(81, "cdecor4", false);
        addDefaultPack(84, "cdecor5", false);
        addDefaultPack(88, "cdecor6", false);
        addDefaultPack(92, "cdecor7", false);
        addDefaultPack(96, "cdecor8", false);
        addDefaultPack(106, "cdecor9", false);
        addDefaultPack(107, "cdecor10", false);
        addDefaultPack(110, "cdecor11", false);
        addDefaultPack(114, "cdecor12", false);
        addDefaultPack(115, "cdecor13", false);
        addDefaultPack(125, "cdecor14", false);
        addDefaultPack(126, "cdecor15", false);
        addDefaultPack(129, "cdecor16", false);
        addDefaultPack(131, "cdecor17", false);
        addDefaultPack(132, "cdecor18", false);
        addDefaultPack(133, "cdecor19", false);
        addDefaultPack(157, "cdecor20", false);
        addDefaultPack(162, "cdecor21", false);
        addDefaultPack(181, "cdecor22", false);
        addDefaultPack(183, "cdecor23", false);
        addDefaultPack(189, "cdecor24_2", false);
        addDefaultPack(191, "cdecor25", false);
        addDefaultPack(192, "cdecor26", false);
        addDefaultPack(204, "cdecor27", false);
        addDefaultPack(206, "cdecor28", false);
        addDefaultPack(217, "cdecor29", false);
        addDefaultPack(218, "cdecor30_2", false);
        addDefaultPack(219, "cdecor31", false);
        addDefaultPack(220, "cdecor32", false);
        addDefaultPack(221, "cdecor33", false);

        // Texture packs; these ids, together with the background block that follows, make up
        // decorPackIds.
        addDefaultPack(15, "textures3", false);
        addDefaultPack(20, "textures4", false);
        addDefaultPack(26, "textures5", false);
        addDefaultPack(27, "textures6", false);
        addDefaultPack(29, "textures7", false);
        addDefaultPack(60, "textures8", false);
        addDefaultPack(61, "textures9", false);
        // Background block. The order here differs from backgroundPackIds, with 54 and 44
        // registered last, but every one of its ids is registered.
        addDefaultPack(22, "bigtextures1", false);
        addDefaultPack(37, "backgrounds1_1", false);
        addDefaultPack(41, "backgrounds2", false);
        addDefaultPack(46, "backgrounds4", false);
        addDefaultPack(47, "backgrounds5", false);
        addDefaultPack(51, "backgrounds6", false);
        addDefaultPack(70, "backgrounds8", false);
        addDefaultPack(73, "backgrounds9", false);
        addDefaultPack(83, "backgrounds10", false);
        addDefaultPack(94, "backgrounds11", false);
        addDefaultPack(99, "backgrounds12", false);
        addDefaultPack(102, "backgrounds13", false);
        addDefaultPack(109, "backgrounds14", false);
        addDefaultPack(122, "backgrounds15", false);
        addDefaultPack(166, "backgrounds16", false);
        addDefaultPack(184, "backgrounds17", false);
        addDefaultPack(190, "backgrounds18", false);
        addDefaultPack(193, "backgrounds19", false);
        addDefaultPack(205, "backgrounds20", false);
        addDefaultPack(208, "backgrounds21", false);
        addDefaultPack(54, "backgrounds7_2", false);
        addDefaultPack(44, "backgrounds3", false);

        // Font packs; the same 11 ids as fontPackIds.
        addDefaultPack(16, "fonts1_1", false);
        addDefaultPack(28, "fonts2", false);
        addDefaultPack(30, "fonts3", false);
        addDefaultPack(31, "fonts4_1", false);
        addDefaultPack(35, "fonts5", false);
        addDefaultPack(43, "fonts6_2", false);
        addDefaultPack(45, "fonts7", false);
        addDefaultPack(76, "fonts8_1", false);
        addDefaultPack(89, "fonts9", false);
        addDefaultPack(158, "fonts10", false);
        addDefaultPack(200, "fonts11", false);
    }

    /**
     * Builds a display label from the app's string resources. Most ids pick a resource id and fall
     * through to the single getString at the end. Some ids build a composite label and return at
     * once. Several ids share a label: 44 and 54, 51 and 84, 73 and 102, 86 and 129, 14 and 112,
     * 101 and 106. Unknown ids give an empty string, not null.
     */
    public String getPackName(int packId) {
        // Resources come from the application context here, while getPackDescription takes them as
        // a parameter.
        Resources r = AppContext.getContext().getResources();
        int resId;
        switch (packId) {
            case 14:
                resId = R.string.stickers_2_pack;
                break;
            case 15:
                resId = R.string.textures_holidays_pack;
                break;
            case 12:
                resId = R.string.stickers_pack;
                break;
            case 20:
                resId = R.string.textures_christmas_pack;
                break;
            case 16:
                resId = R.string.fonts_pack;
                break;
            case 21:
                resId = R.string.stickers_christmas_pack;
                break;
            case 22:
                resId = R.string.backgrounds_collage_pack;
                break;
            case 25:
                resId = R.string.stickers_romantic_pack;
                break;
            case 26:
                resId = R.string.textures_romantic_pack;
                break;
            case 27:
                resId = R.string.textures_flowers_pack;
                break;
            case 28:
                resId = R.string.fonts_2_pack;
                break;
            case 29:
                resId = R.string.textures_art_flowers_pack;
                break;
            case 30:
                resId = R.string.fonts_3_pack;
                break;
            case 31:
                resId = R.string.fonts_4_pack;
                break;
            case 35:
                resId = R.string.fonts_cyrillic_pack;
                break;
            case 37:
                resId = R.string.backgrounds_pack;
                break;
            case 40:
                resId = R.string.stickers_summer_love_pack;
                break;
            case 41:
                resId = R.string.backgrounds_streets_pack;
                break;
            case 43:
                resId = R.string.fonts_arabic_pack;
                break;
            case 44:
            case 54:
                resId = R.string.backgrounds_flags_pack;
                break;
            case 45:
                resId = R.string.fonts_holidays_pack;
                break;
            case 46:
                resId = R.string.backgrounds_pack_4_name;
                break;
            case 47:
                resId = R.string.backgrounds_pack_5_name;
                break;
            case 49:
                resId = R.string.stickers_pack_6_name;
                break;
            case 50:
                resId = R.string.stickers_pack_7_name;
                break;
            case 51:
            case 84:
                resId = R.string.backgrounds_pack_6_name;
                break;
            case 55:
                resId = R.string.stickers_8_pack_name;
                break;
            case 57:
                resId = R.string.stickers_pack_9_name;
                break;
            case 58:
                resId = R.string.stickers_pack_10_name;
                break;
            case 60:
                resId = R.string.textures_pack_8_name;
                break;
            case 61:
                resId = R.string.textures_pack_9_name;
                break;
            case 66:
                resId = R.string.amazing_smiles_name;
                break;
            case 69:
                resId = R.string.stickers_pack_12_name;
                break;
            case 70:
                resId = R.string.backgrounds_pack_8_name;
                break;
            case 71:
                resId = R.string.stickers_13_name;
                break;
            case 102:
            case 73:
                resId = R.string.backgrounds_9_name;
                break;
            case 76:
                // Composite labels return straight away and skip the shared getString at the end;
                // for example, id 77 gives the amazing-smiles label followed by " - 2 ", trailing
                // space included.
                return String.format("%s 2016", r.getString(R.string.fonts_pack));
            case 77:
                return String.format("%s - 2 ", r.getString(R.string.amazing_smiles_name));
            case 78:
                resId = R.string.romantic;
                break;
            case 79:
                resId = R.string.travel;
                break;
            case 80:
                resId = R.string.animals;
                break;
            case 81:
                resId = R.string.halloween;
                break;
            case 83:
                resId = R.string.winter;
                break;
            case 129:
            case 86:
                resId = R.string.frames_pack_12_name;
                break;
            case 87:
                resId = R.string.pointers_pack_name;
                break;
            case 88:
                resId = R.string.cdecor_6_pack_name;
                break;
            case 89:
                resId = R.string.fonts_9_pack_name;
                break;
            case 90:
                resId = R.string.romantic_smiles;
                break;
            case 92:
                resId = R.string.cdecor_pack_7_name;
                break;
            case 93:
                resId = R.string.stickers_18_pack;
                break;
            case 94:
                resId = R.string.backgrounds_basketball;
                break;
            case 96:
                resId = R.string.easter;
                break;
            case 99:
                resId = R.string.baseball;
                break;
            case 101:
                resId = R.string.summer;
                break;
            case 105:
                return TextFormat.formatName(r.getString(R.string.party));
            case 107:
                resId = R.string.fruits;
                break;
            case 106:
                resId = R.string.summer;
                break;
            case 108:
                resId = R.string.autumn_stickers;
                break;
            case 109:
                resId = R.string.summer_backgrounds;
                break;
            case 110:
                resId = R.string.plants;
                break;
            case 112:
                resId = R.string.stickers_2_pack;
                break;
            case 114:
                resId = R.string.gestures_stickers;
                break;
            case 115:
                resId = R.string.halloween;
                // Ids 115, 123, 131, 157, 158, 160, 162, 198 and 200 assign resId only to read it
                // on the next line, so the value never reaches the final getString; id 115 returns
                // the halloween label with " 2" appended.
                return String.format("%s 2", r.getString(resId));
            case 122:
                resId = R.string.sky_backgrounds;
                break;
            case 123:
                resId = R.string.stickers_pack_6_name;
                return String.format("%s - 2", r.getString(resId));
            case 125:
                resId = R.string.winter;
                return String.format("%s - 2017", TextFormat.formatName(r.getString(resId)));
            case 126:
                resId = R.string.winter_kids;
                break;
            case 131:
                resId = R.string.stickers;
                return String.format("2018 %s", r.getString(resId));
            case 132:
                return String.format("%s %s", r.getString(R.string.new_year), r.getString(R.string.decor));
            case 133:
                resId = R.string.wedding_decor;
                break;
            case 157:
                resId = R.string.romantic;
                return String.format("%s 2", r.getString(resId));
            case 158:
                resId = R.string.fonts_pack;
                return String.format("%s 2018-1", r.getString(resId));
            case 160:
                resId = R.string.cdecor_6_pack_name;
                return String.format("%s %s", r.getString(resId), r.getString(R.string.stickers));
            case 161:
                resId = R.string.stickers_pack_25_name;
                break;
            case 162:
                resId = R.string.spring;
                return String.format("%s %s", TextFormat.formatName(r.getString(resId)), r.getString(R.string.decor));
            case 166:
                resId = R.string.inspiration;
                break;
            case 181:
                resId = R.string.trails;
                break;
            case 183:
                resId = R.string.birth;
                break;
            case 184:
                resId = R.string.paper_backgrounds;
                break;
            case 189:
                resId = R.string.world_cup_stickers;
                break;
            case 190:
                resId = R.string.football_backgrounds;
                break;
            case 191:
                resId = R.string.music_decor;
                break;
            case 192:
                resId = R.string.kisses_stickers;
                break;
            case 193:
                resId = R.string.music_backgrounds;
                break;
            case 198:
                resId = R.string.amazing_smiles_name;
                return String.format("%s 3", r.getString(resId));
            case 200:
                resId = R.string.fonts_pack;
                return String.format("%s 11", r.getString(resId));
            case 204:
                resId = R.string.music_decor_stickers;
                break;
            case 205:
                resId = R.string.music_backgrounds_2;
                break;
            case 206:
                resId = R.string.backgrounds_pack_4_name;
                break;
            case 207:
                resId = R.string.smiles_clouds;
                break;
            case 208:
                resId = R.string.textile_backgrounds;
                break;
            case 217:
                return String.format("%s %s - 2", r.getString(R.string.new_year), r.getString(R.string.decor));
            case 218:
                resId = R.string.new_year_tree;
                break;
            case 219:
                resId = R.string.presents;
                break;
            case 220:
                resId = R.string.gingerbread;
                break;
            case 221:
                resId = R.string.gems;
                break;
            // The negative ids -99, -100 and -101 get tab labels rather than pack names.
            case -99:
                resId = R.string.default_tab_text;
                break;
            case -100:
                resId = R.string.favorites;
                break;
            case -101:
                resId = R.string.my_stickers;
                break;
            // Any id not listed, including 0 and any id not registered, returns "" instead of
            // reaching getString with an unset resource id.
            default:
                return "";
        }
        return r.getString(resId);
    }

    public abstract E getPackItem(int packId);

    public abstract int[] getAllIds();

    public abstract boolean isLoaded();

    /**
     * Every group is reported as disabled unless a subclass overrides this.
     */
    public boolean isSectionEnabled(int group) {
        return false;
    }

    /**
     * Gets the pack files.
     * 
     * @param id
     *            the id
     * @return the pack files
     */
    public abstract String[] getPackFiles(int id);

    /**
     * Copies the values into a new Vector, so the caller can iterate or edit the result while the
     * map changes.
     */
    public List<P> getAllPacks() {
        return new Vector<>(packsById.values());
    }

    public abstract int[] getSubIds(int packId);

    public abstract boolean isUpdatable(int packId);

    public abstract String getPackPath(int packId);

    public abstract Uri getPackUri(int packId);

    public abstract List<P> getPacksByGroup(int group);

    public abstract List<P> getPacksByType(int type);

    public abstract int getPackVersion(int packId);

    /**
     * Ids 161 and 12 each get their own fixed string. Any other id gets one shared fixed string,
     * but only when isAvailable(packId, 4) holds, and null otherwise.
     */
    public String getPackKey(int packId) {
        switch (packId) {
            case 161:
                return "yG0w5BwpD84";
            case 12:
                return "e-m5F801QPo";
            default:
                if (isAvailable(packId, 4)) {
                    return "yMpILWXZUYU";
                }
                return null;
        }
    }

    /**
     * Pack bodies are stored plain, so no pack has an iv or a checksum.
     */
    public String getPackIv(int packId) {
        return null;
    }

    public String getPackChecksum(int packId) {
        return null;
    }

    /** Banners and descriptors come in one language and one resolution. */
    public boolean isLocalized(int packId) {
        return false;
    }

    public boolean hasResolutionVariants(int packId) {
        return false;
    }

    /** No pack has a cookie or a video. */
    public String getPackageCookie(int packId) {
        return null;
    }

    public String getVideoUrl(int packId) {
        return null;
    }

    /**
     * The banner is the string form of the pack's Uri from the subclass, so getPackUri must not
     * return null for any id passed here.
     */
    public String getPackBanner(int packId) {
        return getPackUri(packId).toString();
    }

    /**
     * SKUs are compared with pack keys through findPack, so a SKU counts only when it equals some
     * pack's key.
     */
    public boolean hasSku(String sku) {
        return findPack(sku) != null;
    }

    /** A paid pack that has not been bought. */
    public boolean isLocked(int packId) {
        // A pack must be registered and enabled to report as locked; a disabled pack gives false
        // even if its locked flag is set.
        P pack = getPack(packId);
        return pack != null && pack.isEnabled() && pack.isLocked();
    }

    /**
     * Copies the related ids into a boxed list in the same order and lets the subclass resolve
     * them, so ids it cannot resolve are left to getPacksByIds to handle.
     */
    public List<P> getRecommendedPacks(int packId) {
        List<Integer> ids = new ArrayList<>();
        for (int id : getRelatedIds(packId))
            ids.add(id);
        return getPacksByIds(ids);
    }

    /**
     * Unlocks the pack with this SKU; false when there is none or it was unlocked already.
     */
    public boolean markPurchased(String sku) {
        P pack = findPack(sku);
        if (pack == null || !pack.isLocked())
            return false;
        // Only the in-memory flag changes; call save or updatePack to persist it.
        pack.setLocked(false);
        return true;
    }

    /** Stores every pack's state in the pack table. */
    public void save() {
        // Writes through updatePack one pack at a time over a copy of the map's values, so packs
        // added during the loop are not written.
        for (P pack : getAllPacks())
            updatePack(pack);
    }

    /** Stores the pack's state in the pack table; its files stay as they are. */
    public void updatePack(ContentPack pack) {
        // Takes any ContentPack, not only the registry's own type, and hands it to the app's pack
        // store.
        AppContext.getPackStore().save(pack);
    }

    /** An installed pack whose files are gone is uninstalled. */
    public boolean shouldRemovePack(String folder) {
        // True when the folder is missing, is not a directory, or is empty, because hasPackFiles
        // treats all three the same.
        return !hasPackFiles(folder);
    }

    /**
     * The folder name is resolved inside the app data directory. File.list gives null for a
     * missing path or a plain file, and that counts as no files just like an empty directory; for
     * example, an existing empty folder gives length 0 and so false.
     */
    public boolean hasPackFiles(String folder) {
        String[] files = new File(FileIOTools.getDataDir(AppContext.getContext()), folder).list();
        return files != null && files.length > 0;
    }

    public void removePackFiles(String folder) {
        deleteFiles(new File(FileIOTools.getDataDir(AppContext.getContext()), folder));
    }

    /**
     * Depth first: children are removed before their parent, because File.delete does not remove a
     * directory that still has entries. The results of delete are not checked.
     */
    private static void deleteFiles(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, so the recursion stops there and only the file
        // itself is deleted.
        if (files != null)
            for (File f : files)
                deleteFiles(f);
        file.delete();
    }

    public abstract boolean isPremium(int packId);

    public abstract int[] getRelatedIds(int packId);

    public abstract List<P> getPacksForTab(int tab);

    /**
     * Maps each id to a description resource and groups many ids onto shared texts; for example,
     * 16, 76, 89, 158 and 200 all use the fonts description. Unlike getPackName, an unknown id
     * never yields an empty string.
     */
    public String getPackDescription(Resources r, int packId) {
        int resId;

        switch (packId) {
            case 14:
                resId = R.string.stickers_2_pack_description;
                break;
            case 15:
                resId = R.string.textures_pack_3_description;
                break;
            case 20:
                resId = R.string.textures_pack_4_description;
                break;
            case 12:
                resId = R.string.stickers_pack_description;
                break;
            case 16:
            case 200:
            case 158:
            case 89:
            case 76:
                resId = R.string.fonts_pack_description;
                break;
            case 21:
                resId = R.string.stickers_3_pack_description;
                break;
            case 22:
                resId = R.string.big_textures_pack_description;
                break;
            case 69:
            case 55:
            case 25:
                resId = R.string.stickers_pack_4_description;
                break;
            case 26:
                resId = R.string.textures_pack_5_description;
                break;
            case 27:
                resId = R.string.textures_pack_6_description;
                break;
            case 28:
                resId = R.string.fonts_pack_2_description;
                break;
            case 29:
                resId = R.string.textures_pack_7_description;
                break;
            case 30:
                resId = R.string.fonts_pack_3_description;
                break;
            case 31:
                resId = R.string.fonts_pack_4_description;
                break;
            case 35:
                resId = R.string.cyrillic_fonts_pack_description;
                break;
            case 37:
                resId = R.string.backgrounds_1_descrption;
                break;
            case 40:
                resId = R.string.summer_stickers_description;
                break;
            case 77:
            case 66:
            case 86:
            case 101:
            case 90:
            case 108:
            case 123:
                resId = R.string.amazing_smiles_description;
                break;
            case 41:
                resId = R.string.backgrounds_2_pack_description;
                break;
            case 43:
                resId = R.string.arabic_fonts_pack_description;
                break;
            case 54:
            case 44:
                resId = R.string.flags_backgrounds_pack_description;
                break;
            case 45:
                resId = R.string.fonts_pack_7_description;
                break;
            case 46:
                resId = R.string.backgrounds_pack_4_description;
                break;
            case 70:
            case 73:
            case 83:
            case 94:
            case 99:
            case 102:
            case 109:
            case 122:
            case 166:
            case 184:
            case 190:
            case 193:
            case 205:
            case 208:
                resId = R.string.backgrounds_pack_8_description;
                break;
            case 47:
                resId = R.string.backgrounds_pack_5_description;
                break;
            case 49:
                resId = R.string.stickers_pack_6_description;
                break;
            case 50:
                resId = R.string.stickers_pack_7_description;
                break;
            case 51:
                resId = R.string.backgrounds_pack_6_description;
                break;
            case 57:
                resId = R.string.stickers_pack_9_description;
                break;
            case 58:
                resId = R.string.stickers_pack_10_description;
                break;
            case 60:
            case 61:
                resId = R.string.textures_pack_2_description;
                break;
            case 71:
            case 105:
            case 112:
            case 160:
                resId = R.string.stickers_13_description;
                break;
            case 87:
                resId = R.string.pointers_pack_description;
                break;
            case 161:
            case 93:
                resId = R.string.stickers_18_pack_description;
                break;
            case 191:
                resId = R.string.music_decor_description;
                break;
            // Every id not listed, cdecor packs such as 88 or 129 and unknown ids alike, falls
            // back to the decor description.
            default:
                resId = R.string.decor_pack_description;
        }

        return r.getString(resId);
    }

}
