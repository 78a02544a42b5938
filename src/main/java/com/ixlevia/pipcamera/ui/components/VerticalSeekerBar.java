/*
 * A vertical slider holding an integer progress clamped to 0..maxProgress, drawn as a track, a
 * filled bar below the thumb and a round thumb. Touch positions, setProgress and state restore all
 * pass through the same clamping helper. That helper reports each change to one optional listener,
 * with a flag that separates user input from code. Progress and maxProgress survive recreation in
 * a Bundle that wraps the parent's saved state.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.pipcamera_ce.R;

public class VerticalSeekerBar extends View {
    private int progress = 50;
    private int maxProgress = 100;
    private Paint paint;
    private OnSeekBarChangeListener listener;
    private int thumbSize;
    private int progressWidth;
    private int thumbWidth;
    private int progressColor;
    private int trackColor;
    private int thumbColor;

    public interface OnSeekBarChangeListener {
        void onStartTrackingTouch(VerticalSeekerBar seekerBar);
        void onStopTrackingTouch(VerticalSeekerBar seekerBar);
        void onProgressChanged(VerticalSeekerBar seekerBar, int progress, boolean fromUser);
    }

    public VerticalSeekerBar(Context context) {
        super(context);
        init(context, null);
    }

    public VerticalSeekerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VerticalSeekerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Scales value by the progress fraction: with progress 50 of 100 and value 180, it returns 90.
     */
    private float toPixels(float value) {
        return (float) progress / maxProgress * value;
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Clamps to 0..maxProgress and notifies the listener on every call, even when the stored
        // value ends up unchanged.
        if (progress < 0) {
            progress = 0;
        } else if (progress > maxProgress) {
            progress = maxProgress;
        }

        this.progress = progress;

        notifyListener(fromUser);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources r = context.getResources();
        thumbSize = r.getDimensionPixelSize(R.dimen.vert_seekerbar_thumbsize);
        progressWidth = r.getDimensionPixelSize(R.dimen.vert_seekerbar_progress_width);
        thumbWidth = thumbSize;

        progressColor = r.getColor(R.color.colorAccent_Light);
        thumbColor = progressColor;
        trackColor = progressColor;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    private void notifyListener(boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private void updateProgressFromY(float y) {
        // The bottom of the padded height maps to 0 and the top to maxProgress: with height 200,
        // no padding and y 50, (150/200)*100 gives 75. The int cast truncates, and touches outside
        // the view fall out of range and are clamped.
        float progressHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int progress = (int) ((progressHeight - y) / progressHeight * maxProgress);
        updateProgress(progress, true);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        int w = r - l;
        int shift = 0;
        // Width 10 with thumbWidth 24 gives a shift of 7, so the bounds span 24. An odd difference
        // loses one pixel to integer division.
        if (w < thumbWidth) {
            // widen the bounds so the thumb fits
            shift = (thumbWidth - w) / 2;
        }

        super.layout(l - shift, t, r + shift, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int w = canvas.getWidth();
        int h = canvas.getHeight() - paddingTop - paddingBottom;
        int offsetFromEdge = thumbSize / 2;

        float left = 0.5f * (w - thumbSize);
        // top is the thumb centre's distance up from the bottom, so h - top is its y. With h 200,
        // thumbSize 20 and half progress, top is 0.5*180+10 = 100, and the centre moves between y
        // 10 at maximum and y 190 at zero.
        float top = toPixels(h - thumbSize) + offsetFromEdge;

        canvas.save();

        // Centres the narrower bar within the thumb column below the top padding; restore undoes
        // this before the thumb is drawn with its own offset.
        canvas.translate(left + (thumbSize - progressWidth) / 2, paddingTop);

        // draw the track line
        if (trackColor != 0) {
            paint.setColor(trackColor);
            canvas.drawRect(0, offsetFromEdge, progressWidth,
                    h - top, paint);
        }

        paint.setColor(progressColor);
        // The filled part runs from the thumb centre down to the lower end of the track.
        canvas.drawRect(0, h - top,
                progressWidth, h - offsetFromEdge, paint);

        canvas.restore();

        canvas.save();
        paint.setColor(thumbColor);
        canvas.translate(left, paddingTop);
        canvas.drawCircle(offsetFromEdge, h - top, offsetFromEdge, paint);
        canvas.restore();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            // maxProgress is read first so the saved progress is clamped against the restored
            // maximum; the parent's state is then unwrapped and handed to super.
            maxProgress = b.getInt("maxProgress", 100);
            updateProgress(b.getInt("progress", 0), false);
            state = b.getParcelable("parent");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle b = new Bundle();
        b.putInt("progress", progress);
        b.putInt("maxProgress", maxProgress);
        b.putParcelable("parent", superState);
        return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean invalidate = false;
        // Every down, move and up repositions the thumb and reports fromUser as true; cancel
        // leaves progress untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // onStartTrackingTouch fires before the down position is applied as progress.
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                invalidate = true;
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate = true;
                break;

            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                invalidate = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        if (invalidate) {
            float y = event.getY();
            updateProgressFromY(y);
            invalidate();
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The raw argument is compared, so an out-of-range value passes this check and is clamped
        // afterwards, still notifying the listener.
        if (progress == this.progress) {
            return;
        }

        // Programmatic changes are reported with fromUser false.
        updateProgress(progress, false);

        invalidate();
    }
}
