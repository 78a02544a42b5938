/*
 * Shows a photo for picture-in-picture editing and lets the user pan and pinch-zoom it inside the
 * presenter's preview rectangle. A BlurPresenter holds the bitmap, effect, blur radius, flip state
 * and saving, and draws its own layer on top. The presenter reports back through the EditorView
 * methods, which mostly forward to an optional EditPhotoListener. Touches go to the presenter
 * first, and only the ones it does not use move the local ImageTransform, which clampTransform
 * keeps covering the preview bounds. An optional watermark is built lazily from the view width and
 * drawn last.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.TouchPoints;
import com.ixlevia.pipcamera.mvp.BlurPresenter;
import com.ixlevia.pipcamera.mvp.EditorView;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.GeometryUtils;
import com.ixlevia.pipcamera.helpers.WatermarkDrawer;
import com.ixlevia.pipcamera_ce.R;

public class EditPhotoView extends ImageView implements EditorView {

	/**
	 * Created in init and released in onDetachedFromWindow.
	 */
	private BlurPresenter controller;
	/**
	 * notifyBlurRadiusChanged and the posted loading callbacks call this without a null check, so
	 * it has to be set before setImageBitmap, showLoading or hideLoading run.
	 */
	private EditPhotoListener listener;

    public interface EditPhotoListener {

		void onLoadingStarted();

		void onLoadingFinished();

		void onNoEffectToSave();

		void onPreviewModeChanged(boolean enabled);

		void onBlurRadiusChanged(float newRadius);

		void onHasBackgroundChanged(boolean hasBackground);

		void onPhotoSaved(PhotoPath savedPath);

		void onFlipStateChanged(boolean flipX, boolean flipY);

		void onError(Exception e);

    }

	/**
	 * The start point follows the first finger between moves, and the end point holds the second
	 * finger, so their distance is the pinch baseline.
	 */
	private TouchPoints touchTracker = new TouchPoints();
	private ImageTransform transform = new ImageTransform();
	private RectF viewRect;
	private Matrix matrix;
	/**
	 * Set when a second finger lifts, so the next one-finger move restarts from the remaining
	 * finger instead of jumping by the gap between fingers.
	 */
	private boolean pointerReleased = false;
	private boolean multiTouch = false;

	public EditPhotoView(Context context) {
		super(context);
		init();
	}

	public EditPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Maps the preview bounds through the zoom about their center and then the pan, and shifts the
	 * pan back so the image edges never come inside the bounds. For example, bounds 0..100 at
	 * scale 2 become -50..150; a pan of 60 gives 10..210, and since 10 > 0 the pan is moved by
	 * -10.
	 */
	private void clampTransform() {
		Rect constraints = controller.getPreviewBounds();
		viewRect.set(constraints);
		matrix.reset();
		matrix.setScale(transform.getScale(), transform.getScale(), constraints.centerX(), constraints.centerY());
		matrix.mapRect(viewRect);
		// setTranslate replaces the scale, so the rectangle is mapped in two passes: scale first,
		// then translation.
		matrix.setTranslate(transform.getTranslateX(), transform.getTranslateY());
		matrix.mapRect(viewRect);

		float offsetX = 0, offsetY = 0;

		// Only one side per axis is corrected, because at scale 1 or more the mapped rectangle is
		// at least as large as the bounds, so both sides cannot be inside at once.
		if (viewRect.left > constraints.left) {
			offsetX = constraints.left - viewRect.left;
		} else if (viewRect.right < constraints.right) {
			offsetX = constraints.right - viewRect.right;
		}

		if (viewRect.top > constraints.top) {
			offsetY = constraints.top - viewRect.top;
		} else if (viewRect.bottom < constraints.bottom) {
			offsetY = constraints.bottom - viewRect.bottom;
		}

		transform.moveX(offsetX);
		transform.moveY(offsetY);
	}

	private Rect textBounds;
	private TextPaint textPaint;
	private boolean drawWatermark;

	private Bitmap watermarkBitmap;
	private String watermarkText;

	private Handler handler = new Handler();
	private boolean watermarkBusy = false;

	/**
	 * The font size is width/28 and the padding is 1/20 of that; for example, width 1080 gives 38
	 * px text and 1 px padding. The icon is decoded at text height plus four paddings, and only
	 * when it is missing, recycled, or the text size changed.
	 */
	private void updateWatermark(int parentWidth) {
		if (parentWidth == 0) return;
		// While this is true, onDraw does not queue another refresh.
		watermarkBusy = true;

		watermarkText = getResources().getString(R.string.app_name);

		int watermarkFontSize = parentWidth / 28;
		int padding = watermarkFontSize / 20;

		if (textBounds == null) {
			textBounds = new Rect();
		}

		if (textPaint == null) {
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}

		if (watermarkBitmap != null && watermarkBitmap.isRecycled()) {
			watermarkBitmap = null;
		}

		if (watermarkBitmap == null || Float.compare(textPaint.getTextSize(), watermarkFontSize) != 0) {
			textPaint.setTextSize(watermarkFontSize);
			textPaint.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);
			int iconSize = textBounds.height() + padding * 4;
			watermarkBitmap = BitmapLoader.decodeScaled(null, R.drawable.watermark_icon, iconSize, null);
		}

		watermarkBusy = false;
	}

	private void refreshWatermark() {
		final int parentWidth = getWidth();
		if (parentWidth != 0) {
			updateWatermark(parentWidth);
		}
	}


	private void init() {
		viewRect = new RectF();
		matrix = new Matrix();
		controller = new BlurPresenter(getContext(), this);

		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	private void notifyBlurRadiusChanged() {
		listener.onBlurRadiusChanged(controller.getRadius());
	}

	private void fireLoadingStarted() {
		listener.onLoadingStarted();
	}

	private void fireLoadingFinished() {
		listener.onLoadingFinished();
	}

	/**
	 * postInvalidate lets the presenter request a redraw from any thread.
	 */
	@Override public void refreshPreview() {
		postInvalidate();
	}

	@Override public void updateControls(float radius, boolean flipX, boolean flipY, boolean hasBackground) {
		if (listener == null) {
			return;
		}

		listener.onBlurRadiusChanged(radius);
		listener.onFlipStateChanged(flipX, flipY);
		listener.onHasBackgroundChanged(hasBackground);
	}

	@Override public void onImageSaved(PhotoPath dstPath) {
		if (listener == null) {
			return;
		}

		listener.onPhotoSaved(dstPath);
	}

	@Override public void onError(Exception e) {
		if (listener == null) {
			return;
		}

		listener.onError(e);
	}

	/**
	 * Calls super.setImageBitmap so that switching between the result and the source only changes
	 * what is shown, without the override resetting or reloading the presenter.
	 */
	@Override public void setProcessing(boolean enabled) {
		super.setImageBitmap(enabled ? controller.getResultBitmap() : controller.getBitmap());

		if (listener != null) {
			listener.onPreviewModeChanged(enabled);
		}
	}

	@Override public void refreshControls() {
		invalidate();
	}

	/**
	 * Posting runs the listener on the UI thread whatever thread the presenter calls from.
	 */
	@Override public void showLoading() {
		post(() -> {fireLoadingStarted();});
	}

	@Override public void hideLoading() {
		post(() -> {fireLoadingFinished();});
	}

	@Override public void showPlaceholder() {
		if (listener == null) {
			return;
		}

		listener.onNoEffectToSave();
	}

    /**
     * The transform is clamped first, so the bounds and the effect are recalculated against a pan
     * and zoom inside the preview bounds.
     */
    public void applyEdit() {
		clampTransform();
		controller.calculateBounds();
		controller.reapplyEffect();
    }

    public boolean isPipActive() {
		return controller.isReady();
    }

    public PhotoPath getBlurBGPhotoPath() {
		return controller.getPhotoPath();
    }

    public int getPIPEffectId() {
		return controller.getEffectId();
    }

	@Override public ImageTransform getPreviewCookies() {
		return transform.copy();
	}

	@Override public View getView() {
		return this;
	}

	@Override public float getViewHeight() {
		return getHeight();
	}

	@Override public float getViewWidth() {
		return getWidth();
	}

    public void toggleHorizontalFlip() {
		boolean flipX = controller.isFlipX();
		controller.setFlipX(!flipX);
    }

    public void toggleVerticalFlip() {
		boolean flipY = controller.isFlipY();
		controller.setFlipY(!flipY);
    }

    public boolean isTouchPipAreaInside() {
		return controller.isGestureActive();
    }

    /**
     * If the presenter has no preview bounds yet, a runnable recalculates them every 150 ms,
     * re-posting itself until bounds exist and then invalidating once.
     */
    public void animateUntilReady() {
		controller.refreshUi();

		if (!controller.hasPreviewBounds()) {
			postDelayed(new Runnable() {
				@Override public void run() {
					if (controller == null) {
						return;
					}

					controller.calculateBounds();

					if (!controller.hasPreviewBounds()) {
						postDelayed(this, 150);
					} else {
						invalidate();
					}
				}
			}, 150);
		}
	}

	public void clearPending() {
		controller.onDetach();
	}

    public void savePicture() {
		controller.save();
    }

	/**
	 * The watermark setting is read on each attach, so a changed setting takes effect the next
	 * time the view is attached.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		drawWatermark = App.getSettings().getBoolean("DRAW_WATERMARK");
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After the watermark bitmap is recycled here, updateWatermark sees it as recycled and
		// decodes a fresh one.
		controller.release();

		if (watermarkBitmap != null) {
			watermarkBitmap.recycle();
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if (drawable == null) {
			return;
		}

		// The drawable is expected to be a BitmapDrawable, as set through setImageBitmap; another
		// drawable type fails this cast.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		// Only the image is clipped to the preview bounds and panned and zoomed about the canvas
		// center. The presenter draws after restore, so its layer is not transformed.
		canvas.save();
		canvas.clipRect(controller.getPreviewBounds());
		canvas.translate(transform.getTranslateX(), transform.getTranslateY());
		canvas.scale(transform.getScale(), transform.getScale(), canvas.getWidth() >> 1, canvas.getHeight() >> 1);
		super.onDraw(canvas);
		canvas.restore();

		controller.draw(canvas);

		// These offsets center the preview bounds in the canvas, and the watermark is placed by
		// passing them negated.
		int offsetX = (canvas.getWidth() - controller.getPreviewBounds().width()) / 2;
		int offsetY = (canvas.getHeight() - controller.getPreviewBounds().height()) / 2;

		if (drawWatermark) {
			if (watermarkBitmap != null && !watermarkBitmap.isRecycled() && watermarkText != null && textPaint != null && textBounds != null) {
				WatermarkDrawer.drawWatermark(canvas, watermarkBitmap, watermarkText, textPaint, textBounds, -offsetX, -offsetY, getWidth(), getHeight());
			} else if (!watermarkBusy) {
				watermarkBusy = true;
				handler.post(() -> {
					refreshWatermark();
				});
			}
		}
	}

	/**
	 * Unwraps the view's own saved state, which onSaveInstanceState nested under this key beside
	 * the presenter's state.
	 */
	@Override protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			controller.restoreState((Bundle) state);
			state = ((Bundle) state).getParcelable("key.view.edit.origin");
		}

		super.onRestoreInstanceState(state);
	}

	@Override protected Parcelable onSaveInstanceState() {
		Parcelable source = super.onSaveInstanceState();
		Bundle result = new Bundle();
		controller.saveState(result);
		result.putParcelable("key.view.edit.origin", source);
		return result;
	}

	/**
	 * Any event the presenter does not consume is handled here, followed by a redraw, and is
	 * always reported as consumed.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (controller.handleTouch(event)) {
			return true;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerReleased = false;
				touchTracker.setStartPoint(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (multiTouch && event.getPointerCount() == 2) {
					float startX = event.getX(0);
					float startY = event.getY(0);

					float endX = event.getX(1);
					float endY = event.getY(1);

					// half of the relative change of the finger distance is added to the scale
					double fingerSpan = GeometryUtils.distance(startX - endX, startY - endY);
					// Half of the relative change in finger spread is added to the scale. Fingers
					// moving from 200 to 300 px apart give (1.5 - 1) / 2 = 0.25, so scale 1.0
					// becomes 1.25; the result is then clamped to the range 1..2.
					float scale = ((float) (fingerSpan / touchTracker.getDistance()) - 1) / 2;
					float newTransformScale = transform.getScale() + scale;
					
					if (newTransformScale < 1) {
						newTransformScale = 1;
					}

					if (newTransformScale > 2) {
						newTransformScale = 2;
					}

					transform.setScale(newTransformScale);
					clampTransform();
					// Both points are reset to the current fingers, so the next move measures from
					// the current spread and zooming is incremental.
					touchTracker.setStartPoint(event).setEndPoint(event);
				} else {
					final float posX = event.getX(0);
					final float posY = event.getY(0);

					if (pointerReleased) {
						touchTracker.setStartPoint(event);
						pointerReleased = false;
					}

					// At scale 1 the image exactly fills the bounds, so panning is disabled and
					// the translation is reset.
					if (transform.getScale() == 1) {
						transform.setTranslation(0, 0);
					} else {
						transform.moveX(posX - touchTracker.startX);
						transform.moveY(posY - touchTracker.startY);
						clampTransform();
					}

					// Updating the start point on every move makes each pan step a delta from the
					// previous event.
					touchTracker.setStartPoint(posX, posY);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() > 1) {
					multiTouch = true;
					// Records the second finger as the other end of the pinch baseline.
					touchTracker.setEndPoint(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				multiTouch = false;
				pointerReleased = true;
				break;
		}

		invalidate();
		return true;
	}

    public void setBlurRadius(float newRadius) {
		controller.setRadius(newRadius);
    }

	/**
	 * A null bitmap resets the presenter. The watermark is then rebuilt for the current width, and
	 * the presenter's radius is reported to the listener.
	 */
	@Override public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		if (bitmap == null) {
			controller.reset();
		} else {
			controller.setBitmap(bitmap);
		}

		refreshWatermark();
		notifyBlurRadiusChanged();
	}

    public void setListener(EditPhotoListener listener) {
		this.listener = listener;
    }

    public void setNewEffect(int selectedEffectId) {
		controller.selectEffect(selectedEffectId);
    }

    public void setPIPBackground(PhotoPath photoPath) {
		controller.loadBackground(photoPath);
    }

    public void setTouchPipAreaInside(boolean inside) {
		controller.setEditing(inside);
    }

}
