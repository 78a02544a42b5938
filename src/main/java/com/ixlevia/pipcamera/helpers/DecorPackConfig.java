/*
 * Supplies clipart data for the decor content. It keeps a fixed table of pack ids and id ranges,
 * and builds the list of 21 bundled decor drawables by looking them up by name. It answers per-id
 * questions by testing ranges whose ends are worked out again on each call from the pack
 * registry's file counts. isPackLoaded, isPackAvailable and isPackFree call
 * AppContext.getPackRegistry() each time they run, and isPackFree is built on isPackLoaded. No
 * state is kept between calls.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.res.Resources;
import android.util.Pair;
import android.util.TypedValue;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.ClipartSource;
import com.ixlevia.photostudio.utils.packs.PackRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each method builds its answer fresh from constant tables, the registry, or the app resources, so
 * calls can come in any order.
 */
public class DecorPackConfig implements ClipartSource {
    
    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        // LinkedHashMap keeps insertion order, so callers iterate in the order listed here rather
        // than in key order. Key 78 comes after 207 because the listing switches to the
        // 101100-based block there.
        Map<Integer, Pair<Integer, Integer>> result = new LinkedHashMap<>();
        result.put(12, Pair.create(  1100,  451));
        result.put(14, Pair.create(  1600,  471));
        result.put(21, Pair.create(  2100,  226));
        result.put(25, Pair.create(  2400,  140));
        result.put(40, Pair.create(  2600,   38));
        result.put(49, Pair.create(  2700,   52));
        result.put(50, Pair.create(  2800,   29));
        result.put(55, Pair.create(  2900,   38));
        result.put(57, Pair.create(  3000,   66));
        result.put(58, Pair.create(  3100,   80));
        result.put(66, Pair.create(  3200,   25));
        result.put(69, Pair.create(  3300,   36));
        result.put(71, Pair.create(  3400,   40));
        result.put(77, Pair.create(  3600,   25));
        result.put(86, Pair.create(  3650,   23));
        result.put(87, Pair.create(  3700,   54));
        result.put(90, Pair.create(  3800,   21));
        result.put(93, Pair.create(  3900,  441));
        result.put(101, Pair.create(  5000,   40));
        result.put(105, Pair.create(  5100,   14));
        result.put(108, Pair.create(  5150,   15));
        result.put(112, Pair.create(  5200,   20));
        result.put(123, Pair.create(  5300,   20));
        result.put(160, Pair.create(  5350,  114));
        result.put(161, Pair.create(  5500,  266));
        result.put(198, Pair.create(  5800,   70));
        result.put(207, Pair.create(  5900,   45));
        // From here the start ids jump into the 101100 range, far above every earlier start.
        result.put(78,  Pair.create(101100,   65));
        result.put(79,  Pair.create(101200,   71));
        result.put(80,  Pair.create(101300,   71));
        result.put(81,  Pair.create(101400,   85));
        result.put(84,  Pair.create(101500,  107));
        result.put(88,  Pair.create(101700,  110));
        result.put(92,  Pair.create(101900,   88));
        result.put(96,  Pair.create(102000,   42));
        result.put(106, Pair.create(102100,   81));
        result.put(107, Pair.create(102200,   99));
        result.put(110, Pair.create(102300,   71));
        result.put(114, Pair.create(102400,  100));
        result.put(115, Pair.create(102500,   67));
        result.put(125, Pair.create(102600,   74));
        result.put(126, Pair.create(102700,   79));
        result.put(129, Pair.create(102800,   97));
        result.put(131, Pair.create(102900,   52));
        result.put(132, Pair.create(103000,   78));
        result.put(133, Pair.create(103100,  172));
        result.put(157, Pair.create(103272,   88));
        result.put(162, Pair.create(103360,  122));
        result.put(181, Pair.create(103481,   21));
        result.put(183, Pair.create(103502,   68));
        result.put(189, Pair.create(103570,   30));
        result.put(191, Pair.create(103600,   99));
        result.put(192, Pair.create(103700,  144));
        result.put(204, Pair.create(103900,   80));
        result.put(206, Pair.create(104000,  169));
        result.put(217, Pair.create(104200,   21));
        
        return result;
    }

    @Override
    public boolean isPackLoaded(int clipartId) {
        PackRegistry packagesStore = AppContext.getPackRegistry();
        // Each end id is the range start plus the registry's content count, so ranges track the
        // installed content, not the counts in getPackRanges.
        int pack66EndId = 3200 + packagesStore.getPackFiles(66).length;
        int pack69EndId = 3300 + packagesStore.getPackFiles(69).length;
        int pack71EndId = 3400 + packagesStore.getPackFiles(71).length;
        int pack77EndId = 3600 + packagesStore.getPackFiles(77).length;
        int pack86EndId = 3650 + packagesStore.getPackFiles(86).length;
        int pack90EndId = 3800 + packagesStore.getPackFiles(90).length;
        int pack101EndId = 5000 + packagesStore.getPackFiles(101).length;
        int pack105EndId = 5100 + packagesStore.getPackFiles(105).length;
        int pack108EndId = 5150 + packagesStore.getPackFiles(108).length;
        int pack112EndId = 5200 + packagesStore.getPackFiles(112).length;
        int pack123EndId = 5300 + packagesStore.getPackFiles(123).length;
        int pack198EndId = 5800 + packagesStore.getPackFiles(198).length;
        // Ids below 33 are always locked. The 125 to getClipartCount() range is empty while the
        // decor count is 21.
        return clipartId < 33 ||
                (clipartId >= 3200 && clipartId < pack66EndId) ||
                (clipartId > 3323 && clipartId < pack69EndId) ||
                (clipartId >= 3400 && clipartId < pack71EndId) ||
                (clipartId >= 125 && clipartId < getClipartCount()) ||
                (clipartId >= 3600 && clipartId < pack77EndId) ||
                (clipartId >= 3650 && clipartId < pack86EndId) ||
                (clipartId >= 3800 && clipartId < pack90EndId) ||
                (clipartId >= 5000 && clipartId < pack101EndId) ||
                (clipartId >= 5100 && clipartId < pack105EndId) ||
                (clipartId >= 5150 && clipartId < pack108EndId) ||
                (clipartId >= 5200 && clipartId < pack112EndId) ||
                (clipartId >= 5300 && clipartId < pack123EndId) ||
                (clipartId >= 5800 && clipartId < pack198EndId);
    }
    
    @Override
    public boolean isPackAvailable(int clipartId) {
        PackRegistry packagesStore = AppContext.getPackRegistry();
        int pack66EndId = 3200 + packagesStore.getPackFiles(66).length;
        int pack77EndId = 3600 + packagesStore.getPackFiles(77).length;
        int pack86EndId = 3650 + packagesStore.getPackFiles(86).length;
        int pack90EndId = 3800 + packagesStore.getPackFiles(90).length;
        int pack101EndId = 5000 + packagesStore.getPackFiles(101).length;
        int pack105EndId = 5100 + packagesStore.getPackFiles(105).length;
        int pack108EndId = 5150 + packagesStore.getPackFiles(108).length;
        int pack112EndId = 5200 + packagesStore.getPackFiles(112).length;
        int pack123EndId = 5300 + packagesStore.getPackFiles(123).length;

        // If pack 77 has 5 files, its end is 3605. Id 3603 then fails the pack 77 test and the
        // method returns false, while 3605 passes.
        return (clipartId < 3200 || clipartId >= pack66EndId) &&
                !(clipartId >= 3600 && clipartId < pack77EndId) &&
                !(clipartId >= 3650 && clipartId < pack86EndId) &&
                !(clipartId >= 3800 && clipartId < pack90EndId) &&
                !(clipartId >= 5000 && clipartId < pack101EndId) &&
                !(clipartId >= 5100 && clipartId < pack105EndId) &&
                !(clipartId >= 5150 && clipartId < pack108EndId) &&
                !(clipartId >= 5200 && clipartId < pack112EndId) &&
                !(clipartId >= 5300 && clipartId < pack123EndId)
                && clipartId >= 33;
    }

    @Override
    public int getClipartCount() {
        // Must match the 21 decor drawables loaded in getAllCliparts.
        return 21;
    }

    @Override
    public List<Integer> getPackIds() {
        return new ArrayList<>();
    }

    @Override
    public boolean isVectorPack(int clipartId) {
        return clipartId < getClipartCount();
    }

    @Override
    public List<Clipart> getAllCliparts() {
        List<Clipart> list = new ArrayList<>();

        Resources res = AppContext.getContext().getResources();
        String packageName = AppContext.getContext().getPackageName();
        TypedValue val = new TypedValue();
        int id;

        int nextOperationId = 0;

        // The bound is written as a literal rather than a call to getClipartCount().
        for (int i = 0; i < 21; i++) {
            // With %1$s and i = 3 the name is "decor3". Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale.
            String fileName = String.format(Locale.ENGLISH, "decor%1$s", i);
            // getIdentifier returns 0 when no drawable has that name. The entry is still added,
            // with resource id 0, so the list length and the ids stay aligned.
            id = res.getIdentifier(fileName, "drawable", packageName);

            Clipart clipart = new Clipart(nextOperationId++, id, "", 0);
            if (id != 0) {
                // With resolveRefs set to true, aliases are followed to the real file, and
                // val.string holds its path. A path such as "res/drawable/decor3.png" marks the
                // clipart as PNG; any other ending leaves the flag false.
                res.getValue(id, val, true);
                clipart.setPngFormat(val.string.toString().endsWith(".png"));
            }

            list.add(clipart);
        }
        return list;
    }

    @Override
    public boolean isPackRecolorable(int id) {
        return id == 93 || id == 161;
    }

    @Override
    public boolean isPackFree(int clipartId) {
        return !isPackLoaded(clipartId) || clipartId >= 3300 && clipartId < AppContext.getPackRegistry().getPackFiles(71).length + 3400;
    }
}
