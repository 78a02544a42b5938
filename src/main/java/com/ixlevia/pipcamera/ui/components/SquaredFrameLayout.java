/*
 * Forces a square by passing one of its two incoming measure specs to the frame layout as both
 * width and height. A styled attribute read at construction picks which spec is used.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixlevia.lib.R;

public class SquaredFrameLayout extends FrameLayout {
    boolean squared;

    public SquaredFrameLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes, squared stays false and the width spec drives both sides.
        if (attrs == null) {
            return;
        }

        // If the attribute is absent, getInt falls back to 1, which lacks bit 0x02, so the width
        // spec is used.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SquaredFrameLayout, 0, 0);
        if (array == null) {
            return;
        }

        // bit 0x02 of the first attribute makes the square follow the height
        squared = (array.getInt(0, 1) & 0x02) == 0x02;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (squared) {
            // When squared is set, the given width spec is ignored entirely and the view's width
            // equals whatever the height resolves to.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
