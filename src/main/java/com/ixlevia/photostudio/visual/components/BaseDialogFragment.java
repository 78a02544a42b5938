package com.ixlevia.photostudio.visual.components;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * A dialog fragment that handles the keys of its view.
 */
public abstract class BaseDialogFragment extends DialogFragment implements View.OnKeyListener {
}
