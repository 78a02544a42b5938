/*
 * Renders one text style (a TextCookie) onto a canvas and keeps the geometry it needs: a
 * StaticLayout of the text, the text rectangle at its left/top offset, and the figure rectangle
 * the background helper derives from that rectangle. Callers set the text, cookie and flags;
 * measureText, updateBounds or draw then rebuild the layout lazily whenever it is null.
 * applyCookie, reset and invalidateLayout set it to null. Drawing turns the canvas by the angle
 * about the figure centre and paints the text in several passes that share one paint.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.ProgressPanel;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;

/**
 * Draws a text style (TextCookie) into a canvas: the background figure, the shadow, the glow, the
 * border and the text, turned by the angle about the figure's centre, inside the container bounds
 * the BoundsProvider gives.
 */
public class ColorUtils {
	public interface BoundsProvider {
		Rect getContainerBounds();

		Rect getContainerDefaultBounds();
	}

	private final BoundsProvider boundsProvider;
	/**
	 * Space kept clear on each side of the container. The layout width is the container width
	 * minus twice this value, and never below 1.
	 */
	private final int padding;
	private boolean touchEnabled;
	private boolean frameVisible;
	private boolean cursorVisible;
	private boolean shadowEnabled;
	private boolean wrapLines;
	private boolean fitFont;
	private ProgressPanel progressPanel;

	/**
	 * Shared by every draw pass. drawPass puts the style back to FILL and clears the shadow after
	 * each pass.
	 */
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextCookie cookie;
	private String text;
	private float fontSize;
	private float angle;
	private float left;
	private float top;
	private float resizeCenterX;
	private float resizeCenterY;
	/**
	 * Null means the layout is stale. measureText and draw rebuild it on demand.
	 */
	private StaticLayout layout;
	private final Rect textBounds = new Rect();
	private final RectF figureBounds = new RectF();
	private final DrawFigureBgHelper figure = new DrawFigureBgHelper();

	public ColorUtils(Context context, BoundsProvider boundsProvider, int padding, boolean touchEnabled, boolean frameVisible) {
		this.boundsProvider = boundsProvider;
		this.padding = padding;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		// reset gives a default size, empty text and a NONE figure, so the object can be measured
		// and drawn before any cookie is applied.
		reset();
		this.touchEnabled = touchEnabled;
		this.frameVisible = frameVisible;
	}

	/**
	 * Returns the colour with its alpha byte replaced by alpha (0-255).
	 */
	public static int applyAlpha(int alpha, int color) {
		// Example: alpha 0x80 with 0xFF336699 gives 0x80336699. Alpha is not masked, so 256 shifts
		// out entirely and gives alpha 0.
		return (alpha << 24) | (color & 0x00FFFFFF);
	}

	public void setProgressPanel(ProgressPanel progressPanel) {
		this.progressPanel = progressPanel;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public void setFrameVisible(boolean frameVisible) {
		this.frameVisible = frameVisible;
	}

	public void setCursorVisible(boolean cursorVisible) {
		this.cursorVisible = cursorVisible;
	}

	public void setShadowEnabled(boolean shadowEnabled) {
		this.shadowEnabled = shadowEnabled;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * wrapLines breaks the lines at the container width; fitFont shrinks the font until the text
	 * fits the container.
	 */
	public void setLayoutFlags(boolean wrapLines, boolean fitFont) {
		this.wrapLines = wrapLines;
		this.fitFont = fitFont;
	}

	public void setText(String text, boolean relayout) {
		this.text = text;
		// With relayout false, the old layout stays, so measure and draw still show the previous
		// text until a relayout.
		if (relayout) {
			updateTextLayout();
		}
	}

	public void updateText(String text) {
		setText(text, true);
	}

	public String getText() {
		return text;
	}

	public void invalidateLayout() {
		layout = null;
	}

	/**
	 * Takes the style of the cookie, and optionally its text, font size and place (angle and text
	 * offsets).
	 */
	public void applyCookie(TextCookie cookie, boolean withText, boolean withSize, boolean withPlace) {
		this.cookie = cookie;
		// A null text, or a font size of 0 or less, in the cookie keeps the current value.
		if (withText && cookie.getText() != null) {
			text = cookie.getText();
		}
		if (withSize && cookie.getFontSize() > 0) {
			fontSize = cookie.getFontSize();
		}
		if (withPlace) {
			angle = cookie.getRotateAngle();
			left = cookie.getTextLeft();
			top = cookie.getTextTop();
		}
		// A font the font manager knows takes precedence over the cookie's own typeface.
		CustomFont font = AppContext.getFontManager().getFont(cookie.getFontId());
		textPaint.setTypeface(font != null ? font.getTypeface() : cookie.getTypeface());
		textPaint.setLetterSpacing(cookie.getLetterSpacingMultiplier());
		updateFigure();
		invalidateLayout();
	}

	/**
	 * Lays the text out again with the current font size; with fitFont the size goes down until
	 * the text fits the container.
	 */
	public void updateTextLayout() {
		Rect container = boundsProvider.getContainerBounds();
		int maxWidth = Math.max(1, container.width() - 2 * padding);
		layout = buildLayout(maxWidth);
		// Each pass cuts the size by 10% and rebuilds, for example 30 to 27 to 24.3. This stops
		// once the widest line and the height fit inside the padded container, or once the size is
		// 1 or less. Without fitFont, a single layout is kept even if it overflows.
		while (fitFont && fontSize > 1 && (layoutWidth() > maxWidth || layout.getHeight() > container.height() - 2 * padding)) {
			fontSize = fontSize * 0.9f;
			layout = buildLayout(maxWidth);
		}
	}

	private StaticLayout buildLayout(int maxWidth) {
		textPaint.setTextSize(fontSize);
		// With wrapping, the layout is as wide as the padded container. Without it, the layout is
		// as wide as the unbroken text (at least 1), so only explicit newlines break lines.
		int width = wrapLines ? maxWidth : Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)));
		// With no cookie or no stored alignment, the text is centred. A line spacing of 0 or less
		// becomes single spacing.
		Layout.Alignment align = cookie != null && cookie.getFontAlign() != null ? cookie.getFontAlign() : Layout.Alignment.ALIGN_CENTER;
		float spacing = cookie != null && cookie.getLineSpacingMultiplier() > 0 ? cookie.getLineSpacingMultiplier() : 1.0f;
		return new StaticLayout(text, textPaint, width, align, spacing, 0, false);
	}

	private int layoutWidth() {
		float width = 0;
		// The widest real line, which can be narrower than the layout width when lines wrap.
		for (int i = 0; i < layout.getLineCount(); i++) {
			width = Math.max(width, layout.getLineWidth(i));
		}
		return (int) Math.ceil(width);
	}

	/**
	 * Sets the text bounds from the laid out text at the current place.
	 */
	public void measureText() {
		if (layout == null) {
			updateTextLayout();
		}
		textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
		// The full layout box moved to the text offsets, which are truncated to whole pixels.
		textBounds.offset((int) left, (int) top);
	}

	public void updateBounds() {
		measureText();
		updateFigureBounds();
	}

	public Rect getTextBounds() {
		return textBounds;
	}

	public RectF getFigureBounds() {
		return figureBounds;
	}

	public DrawFigureBgHelper getBackgroundFigure() {
		return figure;
	}

	/**
	 * Remembers the centre of the text, which setFontSize keeps.
	 */
	public void prepareResize() {
		measureText();
		resizeCenterX = textBounds.exactCenterX();
		resizeCenterY = textBounds.exactCenterY();
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		updateTextLayout();
		// Re-centres the new layout on the point saved by prepareResize, so the text grows or
		// shrinks about its centre. If prepareResize was never called, that point is still (0, 0).
		left = resizeCenterX - layout.getWidth() / 2f;
		top = resizeCenterY - layout.getHeight() / 2f;
		updateBounds();
	}

	public float getFontSize() {
		return fontSize;
	}

	public void alignHorizontally() {
		measureText();
		// Measures first so the width is current, then again so textBounds takes the new left. For
		// example, a container centre of 540 and a text width of 200 give a left of 440.
		left = boundsProvider.getContainerBounds().exactCenterX() - textBounds.width() / 2f;
		measureText();
	}

	public void alignVertically() {
		measureText();
		top = boundsProvider.getContainerBounds().exactCenterY() - textBounds.height() / 2f;
		measureText();
	}

	/**
	 * Takes the figure's shape and colour from the cookie.
	 */
	public void updateFigure() {
		if (cookie == null) {
			figure.setShape(DrawFigureBgHelper.ShapeType.NONE, 0, 0);
			return;
		}
		// SVG figures take the bubble colour, others the background colour. Either one gets the
		// cookie's background opacity as its alpha.
		int color = cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG ? cookie.getBubbleColor() : cookie.getBackgroundColor();
		figure.setShape(cookie.getShapeType(), applyAlpha(cookie.getBackgroundOpacity(), color), cookie.getBackgroundPadding());
	}

	public void updateFigureBounds() {
		// Derived from a copy of the text bounds, so the text must be measured first, as
		// updateBounds does.
		figure.getBounds(new RectF(textBounds), figureBounds);
	}

	public void draw(Canvas canvas) {
		if (layout == null) {
			updateBounds();
		}
		canvas.save();
		// The rotation pivots on the figure centre, so the figure, text, cursor and frame all turn
		// together.
		canvas.rotate(angle, figureBounds.centerX(), figureBounds.centerY());
		figure.draw(canvas, figureBounds);
		canvas.save();
		// The text passes draw in layout coordinates, with the top-left of textBounds as the
		// origin.
		canvas.translate(textBounds.left, textBounds.top);
		if (cookie != null) {
			if (shadowEnabled && cookie.getShadowRadius() > 0) {
				double radians = Math.toRadians(cookie.getShadowAngle());
				// Polar to x/y: a distance of 10 at 90 degrees gives dx of about 0 and dy of 10,
				// so the shadow falls straight down.
				float dx = (float) (cookie.getShadowDistance() * Math.cos(radians));
				float dy = (float) (cookie.getShadowDistance() * Math.sin(radians));
				// Shadow, glow and border are painted before the final fill, so the plain text
				// lies on top of them.
				drawPass(canvas, Paint.Style.FILL, 0, cookie.getColor(), cookie.getShadowRadius(), dx, dy, applyAlpha(cookie.getShadowAlpha(), Color.BLACK));
			}
			if (cookie.getGlowSize() > 0) {
				drawPass(canvas, Paint.Style.FILL, 0, cookie.getColor(), cookie.getGlowSize(), 0, 0, applyAlpha(cookie.getGlowAlpha(), cookie.getGlowColor()));
			}
			if (cookie.getBorderSize() > 0) {
				drawPass(canvas, Paint.Style.STROKE, cookie.getBorderSize(), applyAlpha(cookie.getBorderColorAlpha(), cookie.getBorderColor()), 0, 0, 0, 0);
			}
			drawPass(canvas, Paint.Style.FILL, 0, applyAlpha(cookie.getColorAlpha(), cookie.getColor()), 0, 0, 0, 0);
		} else {
			drawPass(canvas, Paint.Style.FILL, 0, Color.WHITE, 0, 0, 0, 0);
		}
		if (cursorVisible) {
			int line = layout.getLineCount() - 1;
			float x = layout.getLineRight(line);
			canvas.drawLine(x, layout.getLineTop(line), x, layout.getLineBottom(line), framePaint);
		}
		canvas.restore();
		// Drawn after the inner restore, so the frame is rotated but not shifted to the text
		// origin.
		if (frameVisible) {
			canvas.drawRect(figureBounds, framePaint);
		}
		canvas.restore();
	}

	private void drawPass(Canvas canvas, Paint.Style style, float strokeWidth, int color, float shadowRadius, float dx, float dy, int shadowColor) {
		textPaint.setStyle(style);
		textPaint.setStrokeWidth(strokeWidth);
		textPaint.setColor(color);
		if (shadowRadius > 0) {
			textPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
		} else {
			textPaint.clearShadowLayer();
		}
		layout.draw(canvas);
		textPaint.clearShadowLayer();
		textPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Back to a blank editor: no cookie, empty text, default size, no angle and default flags.
	 */
	public void reset() {
		cookie = null;
		text = "";
		// 30 dp converted to pixels for this screen, for example 90 px at density 3.
		fontSize = TextEditorActivity.scaleSize(30);
		angle = 0;
		left = 0;
		top = 0;
		shadowEnabled = false;
		wrapLines = true;
		fitFont = true;
		layout = null;
		textBounds.setEmpty();
		figureBounds.setEmpty();
		figure.setSize(1.0f);
		updateFigure();
	}
}
