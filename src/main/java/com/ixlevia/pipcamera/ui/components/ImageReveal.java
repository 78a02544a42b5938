/*
 * An ImageView that, while pressed, draws a translucent circle at the touch point and grows it on
 * every posted frame up to one and a half view widths. On release or cancel the circle is cleared
 * and the radius reset. A release inside the view also performs a click.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.lib.R;

public class ImageReveal extends ImageView implements View.OnTouchListener {

	private int color;
	private Paint paint;
	private boolean revealing;
	private float touchX, touchY;
	/**
	 * Starting radius; it is set back to 50 after every press ends.
	 */
	private float revealRadius = 50f;
	private Runnable expandRunnable = new Runnable() {
		@Override public void run() {
			// The loop stops once the press has ended or the radius reaches 1.5 times the width.
			if (!revealing || revealRadius >= getWidth() * 1.5f) {
				return;
			}

			// The circle grows by a fifth of the width per frame. With width 500, it goes 50, 150,
			// …, 750 and stops after seven steps.
			revealRadius += getWidth() / 5;
			invalidate();
			post(this);
		}
	};

    public ImageReveal(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImageReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageReveal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = null;

        try {
	        attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageReveal, defStyle, 0);
	        color = attributes.getColor(1, Color.WHITE);
        } finally {
        	if (attributes != null) {
		        attributes.recycle();
	        }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(color);
	    // Alpha 90 of 255 replaces the attribute colour's own alpha, so the circle is always
	    // translucent.
	    paint.setAlpha(90);
	    setOnTouchListener(this);
    }

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (revealing) {
			canvas.drawCircle(touchX, touchY, revealRadius, paint);
		}
	}

	/**
	 * UP and CANCEL fall through to the reset below, DOWN starts the loop, and any other action is
	 * consumed without changing anything.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				revealing = true;
				// A run still queued from an earlier press is removed, so only one loop grows the
				// circle.
				removeCallbacks(expandRunnable);
				post(expandRunnable);
				return true;
			case MotionEvent.ACTION_UP:
				touchX = event.getX();
				touchY = event.getY();
				RectF bounds = new RectF(0, 0, v.getWidth(), v.getHeight());
				// The click fires only if the finger is released inside the view, so dragging out
				// before lifting cancels it.
				if (bounds.contains(touchX, touchY)) {
					performClick();
				}
				break;
			default:
				return true;
		}

		revealing = false;
		revealRadius = 50f;
		invalidate();
		return true;
	}

}
