/*
 * Holds the view a presenter drives; the state hooks do nothing unless overridden.
 */
package com.ixlevia.pipcamera.mvp;

import android.os.Bundle;

public abstract class BasePresenter<T extends BaseView> {

    protected T view;

    public BasePresenter(T view) {
        this.view = view;
    }

    public void restoreState(Bundle bundle) {
    }

    public void saveState(Bundle bundle) {
    }

}
