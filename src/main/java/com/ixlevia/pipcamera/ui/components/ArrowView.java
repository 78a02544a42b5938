/*
 * Draws a white line along the top edge with a triangular arrow hanging down from it at a chosen
 * x, both wrapped in a soft outer glow. setArrowXPoint rebuilds the arrow path and redraws. Until
 * it is called, the path is empty and only the line shows.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.pipcamera_ce.R;

public class ArrowView extends View {

    public ArrowView(Context context) {
        super(context);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int strokeWidth;
    private int arrowWidth;

    private Path arrowPath;
    private Paint blurPaint;
    private Paint fillPaint;

    private void init() {

        // The stroke width of two one_dp units matters only for the top line, since the arrow path
        // is filled.
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.one_dp) * 2;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(getResources().getColor(android.R.color.white));

        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);
        blurPaint.setStrokeWidth(strokeWidth);

        int shadowRadius = getResources().getDimensionPixelSize(R.dimen.one_dp) * 4;
        // OUTER blur paints the glow only outside each shape, four one_dp units wide.
        blurPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));

        arrowPath = new Path();
        arrowWidth = getResources().getDimensionPixelSize(R.dimen.arrow_size);
        // A software layer is used because BlurMaskFilter is not drawn under hardware
        // acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both glows are drawn before both white shapes, so no glow covers the white line or
        // arrow.
        canvas.drawLine(0, 0, getWidth(), 0, blurPaint);
        canvas.drawPath(arrowPath, blurPaint);
        canvas.drawPath(arrowPath, fillPaint);
        canvas.drawLine(0, 0, getWidth(), 0, fillPaint);
    }

    /**
     * The tip sits at 80% of the current height and the base spans arrowWidth on each side of x
     * along the top edge. For example, x 100, arrowWidth 12 and height 40 give a base from 88 to
     * 112 and a tip at (100, 32). Called before layout, the height is 0 and the arrow is flat.
     */
    public void setArrowXPoint(int x) {
        arrowPath.reset();
        arrowPath.moveTo(x, 0.8f * getHeight());
        arrowPath.lineTo(x - arrowWidth, 0);
        arrowPath.lineTo(x + arrowWidth, 0);
        arrowPath.close();

        invalidate();
    }
}
