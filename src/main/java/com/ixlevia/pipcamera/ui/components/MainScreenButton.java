/*
 * A FrameLayout holding one centered, wrap-content ImageView whose image comes from a styleable
 * resource attribute and can be replaced later through setImageResource. Only the XML-inflation
 * constructors exist, so the view is meant to be created from layouts.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixlevia.lib.R;

public class MainScreenButton extends FrameLayout {

    private ImageView imageView;

    public MainScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MainScreenButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Stays 0 when there are no attributes or the image attribute is not set.
        int resId = 0;

        if (attrs != null) {
            TypedArray attributes = null;

            try {
                attributes = context.obtainStyledAttributes(attrs, R.styleable.MainScreenButton, defStyle, 0);
                resId = attributes.getResourceId(0, 0);
            } finally {
                if (attributes != null) {
                    // The typed array is recycled in finally, so it is released even if reading it
                    // throws.
                    attributes.recycle();
                }
            }
        }

        imageView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(imageView, layoutParams);
        imageView.setImageResource(resId);
    }

    /**
     * Replaces only the image of the inner view; the frame itself is left unchanged.
     */
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

}
