/*
 * Wraps one SvgSticker for a host view. The sticker is created lazily on the first setSource or
 * setState, and drawing, touches, flips and clip bounds are forwarded to it. After each visible
 * change the controller asks the view to redraw. The ready flag is set once a source or state is
 * loaded and cleared by release; setOffset, draw and both flip setters do nothing until it is set.
 */
package com.ixlevia.pipcamera.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.pipcamera.data.PipEffect;

public final class StickerController {

    private View view;
    private SvgSticker element;
    private boolean ready;
    /**
     * Kept here as well as in the sticker, so the setting survives release and is applied to the
     * next sticker created.
     */
    private boolean editable = false;

    private StickerController(View view) {
        this.view = view;
    }
    
    public static StickerController attach(View view) {
        return new StickerController(view);
    }

    public void setOffset(float x, float y) {
        if (!ready) {
            return;
        }

        // The base position is only stored; the sticker adds it to its own offset when drawing and
        // hit-testing.
        element.setBasePosition(x, y);
    }

    public void setSource(int resId, int viewMeasuredWidth, int viewMeasuredHeight, Matrix baseMatrix) {
        if (element == null) {
            element = new SvgSticker();
            element.setEditable(editable);
            element.setSource(resId, viewMeasuredWidth, viewMeasuredHeight);
            element.setMatrix(baseMatrix);
            ready = true;
        } else {
            // Reloading happens only for a different id. The same id leaves the sticker and its
            // matrix untouched, but the view is still invalidated below.
            if (element.getId() != resId) {
                element.setSource(resId, viewMeasuredWidth, viewMeasuredHeight);
                element.setMatrix(baseMatrix);
                ready = true;
            }
        }

        // Uses postInvalidate rather than invalidate, so this path may run off the UI thread.
        view.postInvalidate();
    }

    public void draw(Canvas canvas, Bitmap maskBitmap) {
        if (!ready) {
            return;
        }

        element.draw(canvas, maskBitmap);
    }

    public void setBounds(Rect clipRect) {
        if (element != null) {
            element.setClipRect(clipRect);
        }
    }

    public void setState(PipEffect pipEffect, int viewMeasuredWidth, int viewMeasuredHeight, Matrix baseMatrix) {
        if (element == null) {
            element = new SvgSticker();
            element.setEditable(editable);
        }

        element.setStateWithSize(pipEffect, viewMeasuredWidth, viewMeasuredHeight);
        element.setMatrix(baseMatrix);
        ready = true;
        view.postInvalidate();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (element != null) {
            element.setEditable(this.editable);
        }
    }

    /**
     * Returns whether this {@code StickerController} has an element.
     *
     * @return {@code true} if this {@code StickerController} has an element
     */
    public boolean hasElement() {
        return element != null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits: with no sticker the event is not consumed and no redraw is requested.
        boolean consumed = element != null && element.onTouchEvent(event);
        if (consumed) {
            view.invalidate();
        }
        return consumed;
    }

    public void release() {
        if (element != null) {
            element.release();
            // After release, a later setSource or setState builds a fresh sticker.
            element = null;
            ready = false;
        }
    }

    public void setFlipX(boolean flipX) {
        if (!ready) {
            return;
        }

        element.setFlipX(flipX);
        view.invalidate();
    }

    PipEffect getState() {
        // Unlike getStateIfPresent, this assumes a sticker exists.
        return element.toState();
    }

    public void setFlipY(boolean mirrored) {
        if (!ready) {
            return;
        }

        element.setFlipY(mirrored);
        view.invalidate();
    }

    public int getId() {
        // Returns -1 when there is no sticker.
        return element != null ? element.getId() : -1;
    }

    public PipEffect getStateIfPresent() {
        return element != null ? element.toState() : null;
    }

    public boolean isFlipX() {
        return element != null && element.isFlipX();
    }

    public boolean isFlipY() {
        return element != null && element.isFlipY();
    }

    public boolean isEditable() {
        if (element != null) {
            // Reads the flag back from the sticker when one exists, so the cached value follows
            // it.
            editable = element.isEditable();
        }
        return editable;
    }
}
