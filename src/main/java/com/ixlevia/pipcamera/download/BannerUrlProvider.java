/*
 * Builds the pack-server URLs for banners, previews and download mirrors, all rooted at the same
 * configured server address. Banner URLs get a language folder taken from the device's default
 * locale, but only for packs the registry marks as localized.
 */
package com.ixlevia.pipcamera.download;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.packs.BannerSource;

import java.util.Locale;

public class BannerUrlProvider implements BannerSource {
    private static String getLanguagePrefix() {

        String prefix = "";
        Locale l = Locale.getDefault();
        String lang = l.getLanguage();

        // Only German, Spanish, French, Italian, Portuguese and Russian get a folder; any other
        // language leaves the prefix empty, so the banner comes from the root of ps_banners.
        if (lang.equals(new Locale("de").getLanguage()))
            prefix = "de/";

        else if (lang.equals(new Locale("es").getLanguage()))
            prefix = "es/";

        else if (lang.equals(new Locale("fr").getLanguage()))
            prefix = "fr/";

        else if (lang.equals(new Locale("it").getLanguage()))
            prefix = "it/";

        else if (lang.equals(new Locale("pt").getLanguage()))
            prefix = "pt/";

        else if (lang.equals(new Locale("ru").getLanguage()))
            prefix = "ru/";

        return prefix;
    }

    @Override
    public String getBannerUrl(ContentPack pack) {

        boolean translated = AppContext.getPackRegistry().isLocalized(pack.getId());

        // Example: a localized pack named autumn on a French device gives server +
        // "ps_banners/fr/autumn.jpg"; unlocalized, it is server + "ps_banners/autumn.jpg".
        return getServerUrl() + "ps_banners/"
                + ((translated) ? (getLanguagePrefix()) : "")
                + pack.getName() + ".jpg";
    }

    @Override
    public String[] getServerUrls() {
        // Three entries of the same address, so a caller that tries each entry in turn makes up to
        // three attempts against one server.
        return new String[]{
                getServerUrl(),
                getServerUrl(),
                getServerUrl()
        };
    }

    @Override
    public String getPreviewUrl() {
        return getServerUrl() + "previews/";
    }

    /**
     * The pack server's address, from the PACK_SERVER_URL setting (http://packs.example/ unless
     * changed).
     */
    private static String getServerUrl() {
        return AppContext.getSettings().getString("PACK_SERVER_URL");
    }
}
