/*
 * A FrameLayout overlay with a tinted background and a centered indeterminate spinner that uses
 * the app's progress drawable. Every constructor stores the context and then runs init, which
 * builds the spinner.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixlevia.pipcamera_ce.R;

public class CustomProgress extends FrameLayout {

    /**
     * Kept so init can create the ProgressBar with the same context the view was built with.
     */
    private Context context;
    private ProgressBar progressBar;


    public CustomProgress(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * @param context Context object.
     * @param attrs   Specify attributes
     */

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();

    }

    /**
     * @param context  Context object.
     * @param attrs    Specify attributes
     * @param defStyle Specify style
     */

    public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * initialize
     */

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.progress_layout));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);

        // Setting match-parent params on itself lets the overlay cover its parent when it is added
        // without explicit params.
        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The spinner wraps its content and is centered by its own gravity inside the full-size
        // frame.
        LayoutParams progrBarParam = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        setLayoutParams(params);
        // The default spinner drawable is replaced before the bar is added to the frame.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        addView(progressBar, progrBarParam);
    }
}
