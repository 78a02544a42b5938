/*
 * Minimal view contract: refresh preview and controls, expose the root View.
 */
package com.ixlevia.pipcamera.mvp;

import android.view.View;

/**
 * Basic application view.
 */
public interface BaseView {

    void refreshPreview();

    void refreshControls();

    View getView();

}
