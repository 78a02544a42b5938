package com.ixlevia.photostudio.packs;

import com.ixlevia.photostudio.data.ContentPack;

/**
 * Where pack banners, previews and downloads are fetched from; downloads try each server in turn.
 */
public interface BannerSource {
    String getBannerUrl(ContentPack pack);

    /**
     * Order matters: the first entry is tried first.
     */
    String[] getServerUrls();

    String getPreviewUrl();
}
