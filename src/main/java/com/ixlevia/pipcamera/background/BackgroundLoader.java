/*
 * Builds the list of backgrounds to offer: thirty bundled asset images, preceded by the session's
 * current image when ImageSessionManager returns one.
 */
package com.ixlevia.pipcamera.background;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.utils.ImageSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс загрузчика задников из ассетов и фотогалереи
 */

public class BackgroundLoader {

    private static final String ASSET_BACKGROUND_PATH_TEMPLATE = "file:///android_asset/backgrounds/background%d.jpg";

    /**
     * Fills the template's "%d" with the given text, so "7" gives
     * ".../backgrounds/background7.jpg"; no URI is attached.
     */
    private PhotoPath assetPath(String index) {
        return PhotoPath.create(ASSET_BACKGROUND_PATH_TEMPLATE.replace("%d", index), null);
    }

    public List<PhotoPath> getBackgrounds() {

        int numberOfBG = 30;
        List<PhotoPath> backgrounds = new ArrayList<>(numberOfBG);
        for (int i = 0; i < numberOfBG; i++) {
            backgrounds.add(assetPath(Integer.toString(i)));
        }
        DimensionsCallback callback = ImageSessionManager.getInstance().getDimensions(false);
        if (callback != null) {
            // Inserted at index 0 so the session image comes first, giving 31 entries.
            backgrounds.add(0, PhotoPath.create(callback.getPath(), callback.getUri()));
        }

        return backgrounds;
    }
}
