/*
 * Base for content pack providers: subclasses load a pack, report per-id downloading and overall
 * loaded state, and listeners receive progress by pack id with a final flag.
 */
package com.ixlevia.photostudio.packs;

import com.ixlevia.photostudio.data.ContentPack;

public abstract class PackSource {
    public interface ProgressListener<T> {
        void update(int packId, int progress, boolean isFinal, T id);
    }

    public static String EFFECTS_NAME = "Effects";
    public static String STICKERS_NAME = "Stickers";
    public static String FRAMES_NAME = "Frames";
    public static String TEXTURES_NAME = "Textures";
    public static String FONTS_NAME = "Fonts";


    public abstract void loadPack(ContentPack pack);
    public abstract boolean isDownloading(int id);
    public abstract boolean isLoaded();
}
