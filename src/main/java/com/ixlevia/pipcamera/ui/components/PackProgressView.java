/*
 * Draws a left-aligned filled bar whose width follows a 0–100 percentage: setProgress works out
 * the bar rectangle from the current size and asks for a redraw, and onDraw paints that stored
 * rectangle with the paint set up at construction.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.pipcamera_ce.R;

public class PackProgressView extends View {
    private Paint paint;
    private Rect progressRect;

    public PackProgressView(Context context) {
        super(context);
        init();
    }

    public PackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PackProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.blue));

        progressRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a setProgress call gets past the height check, the rectangle is empty and nothing
        // is drawn.
        canvas.drawRect(progressRect, paint);
    }

    public void setProgress(int progress) {
        int height = getHeight();
        // Before layout the height is zero, and the call is dropped rather than stored, so it is
        // not applied later once the view has a size.
        if (height == 0) {
            return;
        }

        int width = getWidth();
        // Multiplying before dividing keeps integer precision: width 300 at 40 gives 120. Progress
        // is not clamped, so values above 100 extend the bar past the view. postInvalidate allows
        // calls from off the UI thread.
        int left = width * progress / 100;
        progressRect.set(0, 0, left, height);

        postInvalidate();
    }
}
