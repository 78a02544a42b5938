/*
 * Removes a pack by asking the pack registry which kind it is available as, checked as 5, then 4,
 * then 8, and handing the id to the texture, frame or font manager; the first match wins and an
 * unmatched id is ignored.
 */
package com.ixlevia.pipcamera.helpers;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.RemoveActionBase;
import com.ixlevia.photostudio.utils.TextureManager;

public class ContentRemover extends RemoveActionBase {
    @Override
    public void remove(int id) {
        if (AppContext.getPackRegistry().isAvailable(id, 5)) {
            TextureManager.getInstance().removePack(id);
        } else if (AppContext.getPackRegistry().isAvailable(id, 4)) {
            FrameManager.getInstance().removePack(id);
        } else if (AppContext.getPackRegistry().isAvailable(id, 8)) {
            AppContext.getFontManager().removePack(id);
        }
    }
}
