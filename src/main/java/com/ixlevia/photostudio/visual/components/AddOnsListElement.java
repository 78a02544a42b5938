/*
 * A TextView cell that shows one pack's name, with the download percent appended while a download
 * runs. The percent is kept in CustomAddOnElementView's shared table keyed by pack id, so a new
 * cell for the same pack picks up the current progress.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;

/**
 * A grid cell for one pack: its name and, while it downloads, the percent done. A click on a pack
 * that is not installed downloads it.
 */
public class AddOnsListElement extends TextView implements AddOnView {
    private ContentPack pack;

    public AddOnsListElement(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setPack(ContentPack pack) {
        this.pack = pack;
        // Call setPack before any other state call, because setDownloadProgress reads the pack's
        // id.
        setDownloadProgress(CustomAddOnElementView.getProgress(pack.getId()));
    }

    @Override
    public ContentPack getPack() {
        return pack;
    }

    @Override
    public int getOptions() {
        return 2;
    }

    @Override
    public void setDownloadingState(boolean downloading) {
        if (!downloading) {
            setDownloadProgress(0);
        }
    }

    @Override
    public void setUninstallingState(boolean uninstalling) {
        setEnabled(!uninstalling);
    }

    @Override
    public void setDownloadProgress(int progress) {
        CustomAddOnElementView.setProgress(pack.getId(), progress);
        String name = AppContext.getPackRegistry().getPackName(pack.getId());
        // Only 1 to 99 show a percent. For example, 45 gives "name 45%", while 0 and 100 show the
        // bare name.
        setText(progress > 0 && progress < 100 ? name + " " + progress + "%" : name);
    }
}
