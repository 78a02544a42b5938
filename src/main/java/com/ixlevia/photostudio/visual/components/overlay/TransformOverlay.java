/*
 * Keeps one movable object, a bitmap or a vector picture, placed over a content area, and turns
 * touch gestures into changes of where it sits and how it looks. Attaching stores the object's
 * ObjectCookies: its live SvgCookies hold the current offsets, angle and scales, and its backup
 * SvgCookies hold the values a gesture starts from. Offsets are fractions of the content size, and
 * the content is centred in the view, so setViewSize and setContentRect must come before attach
 * for the centring offsets to be computed. onTouchEvent moves, rotates or scales the object
 * depending on where the first finger lands or whether a second finger joins, and changes are
 * announced to Observable observers through notifyChange. When a gesture ends the overlay disables
 * itself until setEnabled(true) is called again.
 */
package com.ixlevia.photostudio.visual.components.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.TransformBox;
import com.ixlevia.photostudio.data.cookies.ObjectCookies;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.visual.components.GridPainter;

import java.util.Observable;

public class TransformOverlay extends Observable {
    /**
     * Content size in pixels that offsets and ratios are measured against. It comes from
     * setContentRect through updateOffsets, or falls back to the bitmap or picture size while it
     * is still zero.
     */
    private Point contentSize;
    private ObjectCookies cookies;
    private TransformBox transformBox;

    /**
     * When false, attaching existing cookies resets their offsets to the centred position. When
     * true, which is the default, the stored offsets are kept.
     */
    private boolean centered = true;

    private int viewWidth;
    private int viewHeight;

    /**
     * Size last passed to setContentRect. It only reaches contentSize and the offsets on the next
     * attach, through updateOffsets.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * Top-left of the content inside the view. Touch coordinates have these subtracted, so all hit
     * rectangles, anchors and reference points are in content coordinates.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Width of the cached corner bitmap. It is used as the unit for the touch zone around each
     * corner handle.
     */
    private int handleSize;

    /**
     * Touch-down point in content coordinates. During rotate and pinch gestures it is overwritten
     * each frame with a reference point: the bounds centre or the second finger.
     */
    private float startX;
    private float startY;

    private RectF cornerTopLeft;
    private RectF cornerTopRight;
    private RectF cornerBottomLeft;
    private RectF cornerBottomRight;
    /**
     * Shared scratch rectangle that TransformUtils.computeBounds refills in content coordinates.
     * hitTest, onTouchEvent and the bound getters all overwrite it.
     */
    private RectF contentRect;

    /**
     * dragging hides the box while it is set, because draw passes drawBox && !dragging. rotating
     * and scaling hold the handle mode chosen at touch-down for a single finger.
     */
    private boolean dragging;
    private boolean rotating;
    private boolean scaling;
    private boolean enabled;
    private Point halfSize;

    /**
     * Touch point that the current single-finger drag is measured from. A value of -1 in either
     * coordinate means no drag until the next ACTION_DOWN.
     */
    private float anchorX;
    private float anchorY;

    /**
     * Finger distances captured on the first move of a gesture, at the same time as the backup
     * scales. Later frames scale against these values, and a zero distance skips scaling.
     */
    private float pinchStartDistance = 0;
    private float scaleStartDistance = 0;
    private float rotateStartDistance = 0;
    /**
     * Pointer ids of the first and second finger. Each is -1 when that finger is not down.
     */
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;

    /**
     * Previous-frame finger position. Together with startX and startY it forms the reference line
     * for the next rotation delta.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Set when a gesture or a second finger starts. The first ACTION_MOVE then only records
     * baselines instead of applying a change.
     */
    private boolean pendingStart;
    /**
     * Drawn only when the cookies are PNG. Vector objects draw their SVG picture instead.
     */
    private Bitmap sourceBitmap;

    public TransformOverlay(Context context) {
        init(context);
    }

    private void init(Context context) {
        transformBox = new TransformBox();
        cornerTopLeft = new RectF();
        cornerTopRight = new RectF();
        cornerBottomLeft = new RectF();
        cornerBottomRight = new RectF();
        contentRect = new RectF();
        contentSize = new Point();
        halfSize = new Point();
        // Only the width of the cached corner bitmap is kept. The bitmap itself is not stored
        // here.
        Bitmap corner = BitmapCache.getCornerBitmap(context.getResources());
        handleSize = corner.getWidth();
    }

    /**
     * Centres the content in the view. A 1080x1920 view with 1000x1000 content gives offsetX 40
     * and offsetY 460, and content larger than the view gives negative offsets. While
     * setContentRect has not supplied a non-zero size, contentSize and the offsets keep their
     * previous values.
     */
    private void updateOffsets() {
        if (contentWidth != 0 && contentHeight != 0) {
            contentSize.x = contentWidth;
            contentSize.y = contentHeight;
            offsetX = (viewWidth - contentSize.x) / 2;
            offsetY = (viewHeight - contentSize.y) / 2;
        }
    }

    /**
     * Sets an absolute angle in degrees, replacing any rotation made by gestures. Gestures change
     * the angle through addAngle instead.
     */
    public void setRotation(float degrees) {
        if (!isAttached()) {
            return;
        }
        cookies.cookies.setAngle(degrees);
        notifyChange();
    }

    /**
     * For vector objects the whole live cookie set is applied to the SVG source, not only the
     * alpha. PNG objects only store the alpha in the cookies.
     */
    public void setAlpha(int alpha) {
        if (!isAttached()) {
            return;
        }
        cookies.cookies.setAlpha(alpha);
        if (!cookies.cookies.isPng) {
            cookies.svgSource.applyCookies(cookies.cookies);
        }
        notifyChange();
    }


    /**
     * Only stores the size. It takes effect on the next attach, when updateOffsets uses it.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void attach(Bitmap source, ObjectCookies cookies, SvgCookies svgCookies) {
        attach(source, cookies, svgCookies, true);
    }

    /**
     * Attaches a bitmap object. The scales are reset to 1, the ratios are derived only while
     * ratioX is zero, and the grid bounds are set last. applySvgParams sets a diff of 2 on both
     * cookie sets and normalises the scale through TransformUtils. No observer is notified.
     */
    public void attach(Bitmap source, ObjectCookies cookies, SvgCookies svgCookies, boolean applySvgParams) {
        sourceBitmap = source;
        this.cookies = cookies;
        cookies.scaleX = 1f;
        cookies.scaleY = 1f;
        updateOffsets();
        // Without a content size from setContentRect, the bitmap's own size is used.
        if (contentSize.x == 0 || contentSize.y == 0) {
            contentSize.set(source.getWidth(), source.getHeight());
        }

        // The ratio is the object's size as a fraction of the content: a 500-pixel-wide bitmap on
        // 1000-pixel content gives ratioX 0.5. A non-zero ratioX keeps the earlier values, and
        // ratioY is then left unchanged too.
        if (Float.compare(this.cookies.ratioX, 0) == 0) {
            this.cookies.ratioX = source.getWidth() / (float) contentSize.x;
            this.cookies.ratioY = source.getHeight() / (float) contentSize.y;
        }

        if (svgCookies == null) {
            this.cookies.cookies = new SvgCookies(this.cookies.id);
            this.cookies.backup = new SvgCookies(this.cookies.id);
            this.cookies.cookies.isPng = true;
            this.cookies.backup.isPng = true;

            if (applySvgParams) {
                this.cookies.cookies.setDiff(2.0f);
                this.cookies.backup.setDiff(2.0f);
                TransformUtils.normalizeScale(this.cookies);
            }

            // Centring offset as a fraction of the content. With ratioX 0.5 and content 1000 wide,
            // x is 250 pixels and the stored left offset is 0.25, leaving equal margins on both
            // sides. Live and backup get the same start, so the first drag starts from there.
            float x = (1f - cookies.ratioX) / 2f * contentSize.x;
            float y = (1f - cookies.ratioY) / 2f * contentSize.y;
            this.cookies.backup.setLeftOffset(x / contentSize.x);
            this.cookies.backup.setTopOffset(y / contentSize.y);
            this.cookies.cookies.setLeftOffset(x / contentSize.x);
            this.cookies.cookies.setTopOffset(y / contentSize.y);
        } else {
            // The caller's SvgCookies become the live set by reference, so later gestures write
            // into that object. Only the backup is a copy.
            this.cookies.cookies = svgCookies;
            if (!centered){
                float x = (1f - cookies.ratioX) / 2f * contentSize.x;
                float y = (1f - cookies.ratioY) / 2f * contentSize.y;
                this.cookies.cookies.setLeftOffset(x / contentSize.x);
                this.cookies.cookies.setTopOffset(y / contentSize.y);
            }
            // The backup is copied after any recentring, so both sets start from the same offsets
            // and angle.
            this.cookies.backup = new SvgCookies(svgCookies);

            if (applySvgParams) {
                this.cookies.cookies.setDiff(2.0f);
                this.cookies.backup.setDiff(2.0f);
                TransformUtils.normalizeScale(this.cookies);
            }
        }
        // Grid bounds are in view coordinates: the content rectangle shifted by the centring
        // offsets.
        GridPainter.setBounds(offsetX, offsetY, offsetX + contentSize.x, offsetY + contentSize.y);
    }

    /**
     * xOffset and yOffset are added on top of the centring offsets. The box is drawn only when
     * asked and while dragging is clear, which holds during handle rotation and scaling but not
     * during a plain drag or a pinch.
     */
    public void draw(Canvas canvas, int xOffset, int yOffset, boolean drawBox, boolean drawColor) {
        if (!isAttached()) {
            return;
        }
        if (cookies.cookies.isPng) {
            SvgDrawer.drawCookieBitmap(canvas, offsetX + xOffset, offsetY + yOffset, contentSize.x, contentSize.y, cookies, sourceBitmap, drawBox && !dragging, drawColor);
        } else {
            SvgDrawer.drawCookiePicture(canvas, offsetX + xOffset, offsetY + yOffset, contentSize.x, contentSize.y, cookies, drawBox && !dragging, drawColor);
        }
    }

    /**
     * Null is ignored. The size is stored, but the offsets are not updated until the next attach.
     * halfSize uses integer division, so a width of 1001 gives 500.
     */
    public void setContentRect(Rect contentRect) {
        if (contentRect == null) {
            return;
        }
        int width = contentRect.width();
        int height = contentRect.height();
        if (contentWidth != width || contentHeight != height) {
            contentWidth = width;
            contentHeight = height;
        }
        halfSize.x = contentWidth / 2;
        halfSize.y = contentHeight / 2;
    }

    public void attach(ObjectCookies cookies) {
        attach(cookies, true);
    }

    /**
     * Attaches a vector object. Its scale is the picture size over the SVG bounds size when bounds
     * exist, otherwise 1. The backup is always rebuilt from the id, and isNewObject applies a diff
     * of 2 and scale normalisation to both sets before the offsets are chosen.
     */
    public void attach(ObjectCookies cookies, boolean isNewObject) {
        this.cookies = cookies;
        updateOffsets();
        Picture picture = cookies.svgSource.getPicture();
        if (cookies.svgSource.hasBounds()) {
            cookies.scaleX = picture.getWidth() / cookies.svgSource.getBounds().width();
            cookies.scaleY = picture.getHeight() / cookies.svgSource.getBounds().height();
        } else {
            cookies.scaleX = 1.0f;
            cookies.scaleY = 1.0f;
        }
        // Must be read before the live set is created below. Afterwards cookies.cookies is never
        // null, and every attach would look like a re-attach.
        boolean isNewAttach = cookies.cookies == null;
        cookies.backup = new SvgCookies(cookies.id);
        if (isNewAttach) {
            this.cookies.cookies = new SvgCookies(cookies.id);
        }

        // Without a content size the picture size is used on that axis, so that axis gets a ratio
        // of 1 when the ratios are derived below.
        if (contentSize.x == 0) {
            contentSize.x = picture.getWidth();
        }
        if (contentSize.y == 0) {
            contentSize.y = picture.getHeight();
        }

        if (Float.compare(this.cookies.ratioX, 0) == 0) {
            this.cookies.ratioX = picture.getWidth() / (float) contentSize.x;
            this.cookies.ratioY = picture.getHeight() / (float) contentSize.y;
        }

        if (isNewObject) {
            this.cookies.cookies.setDiff(2.0f);
            this.cookies.backup.setDiff(2.0f);
            TransformUtils.normalizeScale(this.cookies);
        }

        if (isNewAttach) {
            float x = (1f - cookies.ratioX) / 2f * contentSize.x;
            float y = (1f - cookies.ratioY) / 2f * contentSize.y;
            this.cookies.backup.setLeftOffset(x / contentSize.x);
            this.cookies.backup.setTopOffset(y / contentSize.y);
            this.cookies.cookies.setLeftOffset(x / contentSize.x);
            this.cookies.cookies.setTopOffset(y / contentSize.y);
        } else {
            if (!centered){
                float x = (1f - cookies.ratioX) / 2f * contentSize.x;
                float y = (1f - cookies.ratioY) / 2f * contentSize.y;
                this.cookies.cookies.setLeftOffset(x / contentSize.x);
                this.cookies.cookies.setTopOffset(y / contentSize.y);
            }
            // The backup takes the live offsets, so the first drag after re-attaching starts from
            // where the object is and not from the fresh backup's values.
            this.cookies.backup.setLeftOffset(this.cookies.cookies.getLeftOffset());
            this.cookies.backup.setTopOffset(this.cookies.cookies.getTopOffset());
            // Re-applying the stored alpha applies the live cookies to the SVG source for vector
            // objects and notifies observers. It is the only notification this attach sends.
            setAlpha(this.cookies.cookies.getAlpha());
        }
        GridPainter.setBounds(offsetX, offsetY, offsetX + contentSize.x, offsetY + contentSize.y);
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Tests a view-coordinate touch against the object without starting a gesture. It builds a
     * local TransformBox rather than the shared one, but still overwrites contentRect and the four
     * corner rectangles.
     */
    public boolean hitTest(MotionEvent ev) {
        if (!isAttached()) {
            return false;
        }
        float x = ev.getX() - offsetX;
        float y = ev.getY() - offsetY;

        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
        TransformBox box = new TransformBox();
        box.setRect(contentRect);
        box.setCenter(contentRect.centerX(), contentRect.centerY());
        box.setAngle(cookies.cookies.getAngle());

        // Each handle zone reaches 1.5 handle sizes outward from its corner and half a size
        // inward. With handleSize 40 and the top-left corner at (100, 100), the zone spans (40,
        // 40) to (120, 120). Points 0-1, 2-3, 4-5 and 6-7 are used as top-left, top-right,
        // bottom-right and bottom-left.
        cornerTopLeft.set(box.getPoints()[0] - handleSize * 1.5f, box.getPoints()[1] - handleSize * 1.5f,
                box.getPoints()[0] + handleSize/2, box.getPoints()[1] + handleSize/2);
        cornerTopRight.set(box.getPoints()[2] - handleSize/2, box.getPoints()[3] - handleSize * 1.5f,
                box.getPoints()[2] + handleSize * 1.5f, box.getPoints()[3] + handleSize/2);
        cornerBottomLeft.set(box.getPoints()[6] - handleSize * 1.5f, box.getPoints()[7] - handleSize/2,
                box.getPoints()[6] + handleSize/2, box.getPoints()[7] + handleSize * 1.5f);
        cornerBottomRight.set(box.getPoints()[4] - handleSize/2, box.getPoints()[5] - handleSize/2,
                box.getPoints()[4] + handleSize * 1.5f, box.getPoints()[5] + handleSize * 1.5f);

        return cornerTopLeft.contains(x, y) ||
                cornerTopRight.contains(x, y) ||
                cornerBottomLeft.contains(x, y) ||
                cornerBottomRight.contains(x, y) ||
                contentRect.contains(x, y);

    }

    /**
     * setChanged must come first, otherwise java.util.Observable's notifyObservers sends nothing.
     */
    public void notifyChange() {
        setChanged();
        notifyObservers();
    }

    /**
     * Vector sources also receive the value. PNG objects only keep it in the cookies.
     * setGlowAlpha, setGlowColor and setBorder follow the same pattern.
     */
    public void setGlowSize(float value) {
        if (!isAttached()) {
            return;
        }
        if (!cookies.cookies.isPng) {
            cookies.svgSource.setGlowSize(value);
        }
        cookies.cookies.setGlowSize(value);
        notifyChange();
    }

    public void setGlowAlpha(int value) {
        if (!isAttached()) {
            return;
        }
        if (!cookies.cookies.isPng) {
            cookies.svgSource.setGlowAlpha(value);
        }
        cookies.cookies.setGlowAlpha(value);
        notifyChange();
    }

    /**
     * Colour replacement only applies to vector objects. For a PNG the call does nothing and
     * observers are not notified.
     */
    public void setColors(int replacedColor, int newColor) {
        if (!isAttached()) {
            return;
        }
        if (!cookies.cookies.isPng) {
            cookies.cookies.setColors(replacedColor, newColor);
            cookies.svgSource.setColors(replacedColor, newColor);
            notifyChange();
        }
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Returns false only while disabled; any handled event returns true. Positions are shifted
     * into content coordinates before use.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }

        boolean hitTest;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a gesture rebuilds the shared box and the handle zones from the current
                // bounds and angle. The handle choice therefore reflects the object's present
                // placement.
                startX = event.getX() - offsetX;
                startY = event.getY() - offsetY;
                primaryPointerId = event.getPointerId(0);
                pendingStart = true;
                hitTest = false;

                TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
                transformBox.setRect(contentRect);
                transformBox.setCenter(contentRect.centerX(), contentRect.centerY());
                transformBox.setAngle(cookies.cookies.getAngle());

                cornerTopLeft.set(transformBox.getPoints()[0] - handleSize * 1.5f, transformBox.getPoints()[1] - handleSize * 1.5f,
                        transformBox.getPoints()[0] + handleSize/2, transformBox.getPoints()[1] + handleSize/2);
                cornerTopRight.set(transformBox.getPoints()[2] - handleSize/2, transformBox.getPoints()[3] - handleSize * 1.5f,
                        transformBox.getPoints()[2] + handleSize * 1.5f, transformBox.getPoints()[3] + handleSize/2);
                cornerBottomLeft.set(transformBox.getPoints()[6] - handleSize * 1.5f, transformBox.getPoints()[7] - handleSize/2,
                        transformBox.getPoints()[6] + handleSize/2, transformBox.getPoints()[7] + handleSize * 1.5f);
                cornerBottomRight.set(transformBox.getPoints()[4] - handleSize/2, transformBox.getPoints()[5] - handleSize/2,
                        transformBox.getPoints()[4] + handleSize * 1.5f, transformBox.getPoints()[5] + handleSize * 1.5f);
                // Top-left and bottom-right handles rotate, the other two corners scale. A gesture
                // ended by ACTION_CANCEL leaves its flags set, so they are cleared here.
                rotating = false;
                if (cornerTopLeft.contains(startX, startY) || cornerBottomRight.contains(startX, startY)) {
                    hitTest = true;
                    scaling = false;
                    rotating = true;
                } else if (cornerTopRight.contains(startX, startY) || cornerBottomLeft.contains(startX, startY)) {
                    hitTest = true;
                    scaling = true;
                } else {
                    scaling = false;
                    if (contentRect.contains(startX, startY)) {
                        hitTest = true;
                    }
                }
                // Both branches anchor the drag at the touch point, so a later single-finger move
                // drags the object even when this touch missed it. A miss only skips this
                // notification.
                if (hitTest) {
                    anchorX = startX;
                    anchorY = startY;
                    notifyChange();
                }

                if (!hitTest) {
                    anchorX = startX;
                    anchorY = startY;
                }
                // GridPainter.hide is called only on ACTION_UP.
                GridPainter.show();
                return true;

            // A second finger switches to pinch mode. getX() without an index reads pointer index
            // 0, so lastTouch holds that pointer's position. Setting the anchor to -1 stops
            // single-finger dragging for the rest of the gesture, even after the second finger
            // lifts.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastTouchX = event.getX() - offsetX;
                lastTouchY = event.getY() - offsetY;
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                pendingStart = true;

                anchorX = -1;
                anchorY = -1;
                return true;

            case MotionEvent.ACTION_MOVE:
                // dragging is set on each move and cleared again only in the rotate and scale
                // branches. The box therefore stays hidden during a pinch or a plain drag.
                dragging = true;
                // Two-finger mode needs both pointer ids and is skipped once the first finger
                // grabbed a scale handle. A gesture that began on a rotate handle can still turn
                // into a pinch.
                if( !(primaryPointerId == -1 || secondaryPointerId == -1) && !scaling) {
                    float x = -1, y = -1;
                    float x2 = -1, y2 = -1;
                    // If a pointer id is not in this event, the lookup throws
                    // IllegalArgumentException. The frame is then skipped without any
                    // notification.
                    try {
                        x = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                        y = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                        x2 = event.getX(event.findPointerIndex(secondaryPointerId)) - offsetX;
                        y2 = event.getY(event.findPointerIndex(secondaryPointerId)) - offsetY;
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        return true;
                    }

                    float deltaX = x-x2;
                    float deltaY = y-y2;
                    float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                    // The first pinch frame only records the start distance and freezes the
                    // current scales into the backup. Later frames scale against these frozen
                    // values, so scale is not compounded frame by frame.
                    if(pendingStart) {
                        pinchStartDistance = distance;
                        pendingStart = false;

                        cookies.backup.setScaleX(cookies.cookies.getScaleX());
                        cookies.backup.setScaleY(cookies.cookies.getScaleY());
                    } else {
                        // Adds the angle between the previous frame's finger line, lastTouch to
                        // start, and this frame's line, (x, y) to (x2, y2).
                        float deltaAngle = TransformUtils.rotationAngle(lastTouchX, lastTouchY, startX, startY, x, y, x2, y2);
                        cookies.cookies.addAngle(deltaAngle);

                        if (pinchStartDistance != 0) {
                            float newScaleX = TransformUtils.computeScale(distance, pinchStartDistance, cookies.backup.getScaleX());
                            float newScaleY = TransformUtils.computeScale(distance, pinchStartDistance, cookies.backup.getScaleY());
                            cookies.cookies.setScaleX(newScaleX);
                            cookies.cookies.setScaleY(newScaleY);
                        }
                        // Notifies here because this branch returns before the shared notifyChange
                        // at the end of the method.
                        notifyChange();
                        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
                        TransformUtils.getCornerPoints(cookies.cookies, contentRect);
                    }
                    // Keeps both pointers from this frame so that the next frame's rotationAngle
                    // measures only the rotation since this frame.
                    lastTouchX = x;
                    lastTouchY = y;
                    startX = x2;
                    startY = y2;
                    return true;
                } else {
                    // With no anchor, a second finger has been down or the gesture has ended, so
                    // the move is ignored.
                    if ((anchorX == -1f) || (anchorY == -1f)) {
                        return true;
                    }

                    float eventX, eventY;
                    float x = 0, y = 0;
                    float x2, y2;
                    // Rotate handle: the pivot is the centre of the current bounds. Each frame
                    // adds the angle between the previous finger-to-centre line and the current
                    // one, and clearing dragging keeps the box visible.
                    if (rotating) {
                        dragging = false;
                        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
                        try {
                            x2 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                            y2 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                            eventX = contentRect.centerX();
                            eventY = contentRect.centerY();
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                            return true;
                        }


                        if (pendingStart) {
                            pendingStart = false;
                        } else {
                            float deltaAngle = TransformUtils.rotationAngle(lastTouchX, lastTouchY, startX, startY, x2, y2, eventX, eventY);
                            cookies.cookies.addAngle(deltaAngle);
                        }
                    } else if (scaling) {
                        dragging = false;
                        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
                        try {
                            x2 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                            y2 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                            eventX = contentRect.centerX();
                            eventY = contentRect.centerY();
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                            return true;
                        }
                        float deltaX = x2-eventX;
                        float deltaY = y2-eventY;
                        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                        if(pendingStart) {
                            scaleStartDistance = distance;
                            rotateStartDistance = distance;
                            pendingStart = false;

                            cookies.backup.setScaleX(cookies.cookies.getScaleX());
                            cookies.backup.setScaleY(cookies.cookies.getScaleY());
                        } else {
                            // Both start distances hold the same value, so X and Y are scaled from
                            // identical distance pairs. A zero baseline, with the finger exactly
                            // on the centre, skips that axis.
                            if (scaleStartDistance != 0) {
                                float newScaleX = TransformUtils.computeScale(distance, scaleStartDistance, cookies.backup.getScaleX());
                                cookies.cookies.setScaleX(newScaleX);
                            }
                            if (rotateStartDistance != 0) {
                                float newScaleY = TransformUtils.computeScale(distance, rotateStartDistance, cookies.backup.getScaleY());
                                cookies.cookies.setScaleY(newScaleY);
                            }
                        }
                    } else {
                        // Plain drag: the new offset is the backup offset plus the finger's travel
                        // since the anchor, as a fraction of the content. With content 1000 wide,
                        // anchorX 300, the finger at 400 and backup left 0.25, the new left offset
                        // is 0.35.
                        x = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                        y = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                        eventX = x;
                        eventY = y;

                        float centerX = (eventX - anchorX) / contentSize.x + cookies.backup.getLeftOffset();
                        float centerY = (eventY - anchorY) / contentSize.y + cookies.backup.getTopOffset();
                        cookies.cookies.setLeftOffset(centerX);
                        cookies.cookies.setTopOffset(centerY);
                        // Leaves before the reference update below, which only rotation and
                        // scaling read. x2 and y2 are not set on this path.
                        break;
                    }
                    // Stores this frame's finger and centre as the reference line for the next
                    // rotation delta.
                    lastTouchX = x2;
                    lastTouchY = y2;
                    startX = eventX;
                    startY = eventY;
                }
                break;

            // Lifting the second finger ends pinch mode, then falls through so dragging is cleared
            // as well.
            case MotionEvent.ACTION_POINTER_UP:
                secondaryPointerId = -1;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            // Commits the live offsets to the backup so the next drag starts from the final
            // position, then disables the overlay, so a new gesture needs setEnabled(true). Angle
            // and scales are not copied here; scales are frozen at the start of each scale gesture
            // instead.
            case MotionEvent.ACTION_UP:
                primaryPointerId = -1;
                anchorX = -1;
                anchorY = -1;

                float left = cookies.cookies.getLeftOffset();
                float top = cookies.cookies.getTopOffset();
                cookies.backup.setLeftOffset(left);
                cookies.backup.setTopOffset(top);
                enabled = false;
                scaling = false;
                rotating = false;
                dragging = false;
                GridPainter.hide();
                break;
            // Other actions return without notifying.
            default:
                return true;
        }

        // Reached after drag, rotate and scale moves, and after pointer-up, cancel and up.
        notifyChange();
        return true;
    }

    public ObjectCookies getCookies() {
        return cookies;
    }

    public void setGlowColor(int value) {
        if (!isAttached()) {
            return;
        }
        if (!cookies.cookies.isPng) {
            cookies.svgSource.setGlowColor(value);
        }
        cookies.cookies.setGlowColor(value);
        notifyChange();
    }

    public void setBorder(int borderColor, int borderSize) {
        if (!isAttached()) {
            return;
        }
        if (!cookies.cookies.isPng) {
            cookies.svgSource.setBorder(borderColor, borderSize);
        }
        cookies.cookies.setBorder(borderColor, borderSize);
        notifyChange();
    }

    /**
     * A detached overlay reports full opacity, 255.
     */
    public int getAlpha() {
        if (!isAttached()) {
            return 255;
        }
        return cookies.cookies.getAlpha();
    }

    /**
     * Uses the same centring formula as attach: ratioY 0.4 gives a top offset of 0.3. Writing both
     * live and backup makes the next drag start from the centred position.
     */
    public void centerVertically() {
        if (!isAttached()) {
            return;
        }
        SvgCookies live = cookies.cookies;
        SvgCookies backup = cookies.backup;
        float offsetPx = (1f - cookies.ratioY) / 2f * contentSize.y;
        float offset = offsetPx / contentSize.y;
        live.setTopOffset(offset);
        backup.setTopOffset(offset);
        notifyChange();
    }

    public void centerHorizontally() {
        if (!isAttached()) {
            return;
        }
        SvgCookies live = cookies.cookies;
        SvgCookies backup = cookies.backup;
        float offsetPx = (1f - cookies.ratioX) / 2f * contentSize.x;
        float offset = offsetPx / contentSize.x;
        live.setLeftOffset(offset);
        backup.setLeftOffset(offset);
        notifyChange();
    }

    public int getNewColor() {
        if (!isAttached()) {
            return 0;
        }
        return cookies.cookies.getNewColor();
    }

    public void flipHorizontal() {
        if (!isAttached()) {
            return;
        }
        cookies.cookies.toggleFlipVertical();
        notifyChange();
    }

    public void flipVertical() {
        if (!isAttached()) {
            return;
        }
        cookies.cookies.toggleFlipHorizontal();
        notifyChange();
    }

    public int getBorderColor() {
        if (!isAttached()) {
            return 0;
        }
        return cookies.cookies.getBorderColor();
    }

    public float getGlowSize() {
        if (!isAttached()) {
            return 0;
        }
        return cookies.cookies.getGlowSize();
    }

    public int getGlowAlpha() {
        if (!isAttached()) {
            return 255;
        }
        return cookies.cookies.getGlowAlpha();
    }

    /**
     * Returns the shared contentRect itself, in content coordinates. Later hit tests, touches or
     * getter calls change the returned object.
     */
    public RectF getBounds() {
        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
        return contentRect;
    }

    /**
     * Adds the centring offset to turn the content-space bottom into view coordinates. getRight
     * does the same horizontally.
     */
    public float getBottom() {
        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
        return contentRect.bottom + offsetY;
    }

    public float getRight() {
        TransformUtils.computeBounds(cookies, contentSize.x, contentSize.y, contentRect);
        return contentRect.right + offsetX;
    }

    public int getCookieId() {
        return cookies.id;
    }

    public boolean isPng() {
        return cookies != null && cookies.cookies != null && cookies.cookies.isPng;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Copies the live cookies, but takes the offsets from the ObjectCookies' own topOffset and
     * leftOffset fields rather than from the live set. ratioX and ratioY are stored as X and Y.
     */
    public SvgCookies copyCookies() {
        SvgCookies svgCookies = new SvgCookies(cookies.cookies);
        svgCookies.setTopOffset(cookies.topOffset);
        svgCookies.setLeftOffset(cookies.leftOffset);
        svgCookies.setId(cookies.id);
        svgCookies.setX(cookies.ratioX);
        svgCookies.setY(cookies.ratioY);
        return svgCookies;
    }

    /**
     * Both the ObjectCookies and its live set must exist. Most setters and getters check this
     * first and otherwise do nothing or return a default.
     */
    public boolean isAttached() {
        return cookies != null && cookies.cookies != null;
    }
}
