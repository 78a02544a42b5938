/*
 * Builds a sticker from a PipEffect. It decodes one bitmap per layer, fits them into the view,
 * turns the SVG's path elements into SvgPathItem clip regions, and draws everything under one
 * shared translate, scale and flip. init loads in a fixed order: release old data, load the
 * bitmaps (which set bounds), parse the SVG inside those bounds, then apply gravity for a new
 * source. When editable, touches go to the path items; otherwise they pan and pinch-zoom the whole
 * sticker after a hit test. toState writes the offsets, scale, flips and path states into a new
 * PipEffect, with positions divided by the smaller view side.
 */
package com.ixlevia.pipcamera.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.GeometryUtils;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;
import com.larvalabs.svgandroid.SVGParser;
import com.larvalabs.svgandroid.a.f;
import com.larvalabs.svgandroid.a.h;
import com.larvalabs.svgandroid.a.i;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class SvgSticker {
    private int resourceId;
    private boolean fromResource;
    /**
     * Layer count taken from the effect; loadBitmaps decodes this many entries.
     */
    private int count;
    private String filePath;
    private List<Integer> resourceIds;
    private List<String> filePaths;
    private List<Bitmap> bitmaps;
    private Matrix matrix;
    private Paint paint;
    private List<SvgPathItem> paths;
    /**
     * Rectangle of the last decoded layer, fitted and centred in the view. Every layer is drawn
     * into it, path items use a copy of it as their frame, and scaling pivots on its centre.
     */
    private RectF bounds;
    private int width;
    private int height;
    private Rect clipRect;
    private PipEffect state;

    /**
     * Extra position from setBasePosition. It is added to the offset when drawing and hit-testing
     * but is never written by toState.
     */
    private float baseX, baseY;

    private float scale = 1.0f;
    private float offsetX;
    private float offsetY;

    private float svgWidth;
    private float svgHeight;

    private boolean multiTouch;
    private float secondTouchX;
    private float secondTouchY;
    private float touchDownX;
    private float touchDownY;

    /**
     * Set when a finger lifts during a pinch, so the next single-finger move re-anchors at the
     * current point instead of jumping.
     */
    private boolean pendingAnchor;
    private GeometryUtils moveVector;
    private GeometryUtils pinchVector;

    private boolean editable = false;
    private boolean outside = false;
    private RectF hitRect = new RectF();
    private Matrix hitMatrix = new Matrix();
    private boolean flipX;
    private boolean flipY;
    /**
     * Bits 1 and 2 drive offsetX and bits 4 and 8 drive offsetY. Both bits of a pair set means
     * that axis is fixed, and 15 means all four bits are set.
     */
    private int gravity;

    private void drawBitmaps(Canvas canvas) {
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap b = bitmaps.get(i);
            if (b != null && !b.isRecycled()) {
                // A non-negative value indexes PorterDuff.Mode.values(); any negative value draws
                // with no transfer mode.
                int blendMode = state.getLayerBlendMode(i);
                if (blendMode > -1) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.values()[blendMode]));
                } else {
                    paint.setXfermode(null);
                }
                // The null source rectangle draws the whole bitmap scaled into bounds, so every
                // layer shares the same rectangle.
                canvas.drawBitmap(b, null, bounds, paint);
            }
        }
    }

    private void init(boolean newSource, PipEffect pipEffect, int viewMeasuredWidth, int viewMeasuredHeight) {
        state = pipEffect;
        int effectId = pipEffect.getType();
        // Gravity comes from the registry for the effect's type, not from the effect itself.
        setGravity(EffectRegistry.getInstance().getGravity(effectId));

        scale = pipEffect.getScale();

        width = viewMeasuredWidth;
        height = viewMeasuredHeight;

        resourceIds = new ArrayList<>();
        filePaths = new ArrayList<>();
        // The current list is kept so that release below recycles the bitmaps it holds.
        if (bitmaps == null) {
            bitmaps = new ArrayList<>();
        }
        paths = new ArrayList<>();
        bounds = new RectF();
        pinchVector = new GeometryUtils(0, 0);
        moveVector = new GeometryUtils(0, 0);

        fromResource = pipEffect.hasMask();
        flipX = pipEffect.isFlipX();
        flipY = pipEffect.isFlipY();
        // Stored positions are fractions of the smaller view side; e.g. posX 0.1 in a 1080x1920
        // view gives offsetX 108.
        offsetX = pipEffect.getPosX() * Math.min(viewMeasuredWidth, viewMeasuredHeight);
        offsetY = pipEffect.getPosY() * Math.min(viewMeasuredWidth, viewMeasuredHeight);

        // Must follow the list assignments above, because release clears paths and bitmaps without
        // a null check. It must also precede loadBitmaps, which appends to bitmaps.
        release();

        if (fromResource) {
            resourceId = pipEffect.getMaskRes();
            resourceIds = pipEffect.getLayerResIds();
        } else {
            filePath = pipEffect.getVectorPath();
            filePaths = pipEffect.getLayerPaths();
        }
        // loadBitmaps reads this many entries from the id list or the path list.
        count = pipEffect.getLayerCount();

        loadBitmaps();

        if (newSource) {
            // Only for a new source, bounds are shifted by minus the offset; loadSvg then places
            // the path items inside the shifted rectangle.
            bounds.offset(-offsetX, -offsetY);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);

        // Parsing must follow loadBitmaps, because the path items take their frame from the bounds
        // those set.
        loadSvg();
        if (newSource) {
            // A gravity of 0 leaves the scale and offset exactly as the effect gave them.
            if (gravity != 0) {
                fitInside();
            }
        }

        AnalyticsLogger.logEvent(getClass().getSimpleName(), "ID:GRAVITY = " + pipEffect.getType() + ":" + gravity);
    }

    /**
     * Draw paths on the canvas.
     *
     * @param canvas Canvas where to draw
     * @param maskBitmap <code>Bitmap</code> with mask
     */
    private void drawPaths(Canvas canvas, Bitmap maskBitmap) {
        for (SvgPathItem pathItem : paths) {
            if (pathItem != null) {
                pathItem.draw(canvas, maskBitmap);
            }
        }
    }

    private void loadSvg() {
        com.larvalabs.svgandroid.SVG svg = null;
        if (fromResource) {
            // A file that fails to open or parse leaves svg null, and the method returns without
            // adding any path item.
            svg = SVGParser.getSVGFromResource(App.getInstance().getResources(), resourceId);
        } else if (filePath != null) {
            try (FileInputStream in = new FileInputStream(filePath)) {
                svg = SVGParser.getSVGFromInputStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (svg == null) {
            return;
        }
        h root = svg.a();
        // One copy of bounds is shared by every path item as its frame.
        RectF rect = new RectF(bounds);
        LinkedHashMap<Integer, SvgPathItem> pathItems = new LinkedHashMap<>();
        LinkedHashMap<Integer, f> pathMatrices = new LinkedHashMap<>();
        // j counts only path entries, so it matches the index in paths. A non-null value from an
        // entry of type f is stored under the current j, pairing it with the next path; a path
        // with nothing stored before it gets null.
        int j = 0;
        for (i item : root.a()) {
            if (item.a() instanceof com.larvalabs.svgandroid.a.e) {
                SvgPathItem pathItem = new SvgPathItem(svg, item, rect);
                pathItem.setBounds(clipRect);
                pathItems.put(j, pathItem);
                if (pathMatrices.get(j) == null) {
                    pathMatrices.put(j, null);
                }

                j++;
            }
            if (item.a() instanceof f) {
                f matrix = (f) item.a();
                if (matrix.a() != null) {
                    pathMatrices.put(j, matrix);
                }
            }
        }
        // LinkedHashMap keeps insertion order, so paths index i stays aligned with pathMatrices
        // key i.
        paths.addAll(pathItems.values());

        for (int i = 0; i < paths.size(); i++) {
            SvgPathItem pathItem = paths.get(i);
            if (pathItem != null) {
                f matrix = pathMatrices.get(i);
                if (matrix != null) {
                    pathItem.computeRotation(matrix.b(), matrix.a());
                }
            }
        }

        // svgWidth and svgHeight are read from the first path item.
        if (!paths.isEmpty()) {
            svgWidth = paths.get(0).getSvgWidth();
            svgHeight = pathItems.get(0).getSvgHeight();
        }

        // Reapplies a base matrix set before this reload. Until a matrix is set, new path items
        // have none and draw nothing.
        if (matrix != null) {
            setMatrix(matrix);
        }
    }

    private void loadBitmaps() {
        Bitmap b;
        Matrix m = new Matrix();
        RectF src = new RectF();
        RectF dst = new RectF();
        // Each layer overwrites bounds, so after the loop it describes the last layer. E.g. a
        // 500x250 bitmap in a 1000x1000 view scales by 2 to 1000x500 and is centred with its top
        // at 250.
        int measure = Math.min(width, height);
        for (int i = 0; i < count; i++) {
            if (fromResource) {
                b = BitmapLoader.decodeScaled(null, resourceIds.get(i), measure, null);
            } else {
                // A missing path list ends loading with no bitmaps added; only the file branch
                // checks this.
                if (filePaths == null) {
                    return;
                }
                b = BitmapLoader.decodeScaled(PhotoPath.create(filePaths.get(i), null), 0, measure, null);
            }
            if (b != null) {
                bounds.set(0, 0, b.getWidth(), b.getHeight());
            } else {
                // A failed decode still adds a null slot, which drawing skips, and bounds falls
                // back to the whole view.
                bounds.set(0, 0, width, height);
            }
            src.set(0, 0, bounds.width(), bounds.height());
            dst.set(0, 0, width, height);
            m.reset();
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            m.mapRect(bounds);

            bitmaps.add(b);
        }
    }

    private boolean isHorizontalFixedWithVerticalAnchor() {
        // 0xc is bits 4 and 8, and 3 is bits 1 and 2.
        return isHorizontallyFixed() && ((gravity & 0xc) != 0);
    }

    private boolean isVerticalFixedWithHorizontalAnchor() {
        return isVerticallyFixed() && ((gravity & 3) != 0);
    }

    private boolean isHorizontallyFixed() {
        return (gravity & 1) == 1 &&
                (gravity & 2) == 2;
    }

    private boolean isVerticallyFixed() {
        return (gravity & 8) == 8 &&
                (gravity & 4) == 4;
    }

    private boolean isFullyFixed() {
        return gravity == 15;
    }

    private void fitInside() {
        // With all four bits set, the scale and offset stay as the effect gave them. Otherwise a
        // fixed axis sets scale so bounds fit the view; e.g. 1000x500 in a 1080x1920 view gives
        // min(1.08, 3.84) = 1.08. The method then returns when the view is taller (vertical case)
        // or wider (horizontal case); otherwise only the other pair of bits is kept.
        if (isFullyFixed()) {
            return;
        }
        int newGravity = gravity;

        if (isVerticallyFixed() || isVerticalFixedWithHorizontalAnchor()) {
            scale = Math.min(width / bounds.width(), height / bounds.height());
            if (height > width) {
                return;
            }
            newGravity &= 3;
        } else if (isHorizontallyFixed() || isHorizontalFixedWithVerticalAnchor()) {
            scale = Math.min(width / bounds.width(), height / bounds.height());
            if (width > height) {
                return;
            }
            newGravity &= 0xc;
        }

        RectF scaledCopy = new RectF(bounds);
        Matrix transform = new Matrix();
        transform.preScale(scale, scale, bounds.centerX(), bounds.centerY());
        transform.mapRect(scaledCopy);

        if (newGravity != 0) {
            // dy is how far the top edge moved when scaling about the centre. Bit 4 sets offsetY
            // to minus the top edge minus dy, and bit 8 to the top edge plus dy; bits 1 and 2 do
            // the same for x. E.g. top 250, height 500, scale 1.2: the top moves to 200, dy is
            // -50, and bit 4 gives offsetY -200, putting the scaled top at 0.
            float dy = scaledCopy.top - bounds.top;
            if ((newGravity & 4) == 4) {
                offsetY = -bounds.top - dy;
            } else if ((newGravity & 8) == 8) {
                offsetY = (bounds.top + dy);
            }
            float dx = scaledCopy.left - bounds.left;
            if ((newGravity & 1) == 1) {
                offsetX = -bounds.left - dx;
            } else if ((newGravity & 2) == 2) {
                offsetX = (bounds.left + dx);
            }
        }
    }

    void release() {
        // Bitmaps are recycled and the list cleared, so draw cannot reach them. The id and path
        // lists are nulled, so init must reassign them before loadBitmaps reads them.
        paths.clear();
        if (resourceIds != null) {
            resourceIds.clear();
            resourceIds = null;
        }
        if (filePaths != null) {
            filePaths.clear();
            filePaths = null;
        }
        for (Bitmap b : bitmaps) {
            if (b != null) {
                b.recycle();
            }
        }
        bitmaps.clear();
    }

    void setBasePosition(float x, float y) {
        baseX = x;
        baseY = y;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    void setSource(int resId, int viewMeasuredWidth, int viewMeasuredHeight) {
        // Starts from a fresh effect for resId and is treated as a new source, so the bounds shift
        // and gravity fitting apply.
        init(true, PipEffect.create(resId), viewMeasuredWidth, viewMeasuredHeight);
    }

    void draw(Canvas canvas, Bitmap maskBitmap) {
        // The scale is about the centre of bounds and comes after the translate by offset plus
        // base position. A negative factor mirrors that axis.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(baseX + offsetX, baseY + offsetY);
        canvas.scale(scale * (flipX ? -1 : 1), scale * (flipY ? -1 : 1), bounds.centerX(), bounds.centerY());
        // Path items draw the mask first, each clipped to its own region; the layers are drawn
        // over them with their blend modes.
        drawPaths(canvas, maskBitmap);
        drawBitmaps(canvas);
        canvas.restore();
    }

    void setMatrix(Matrix baseMatrix) {
        // Kept so loadSvg can hand it to path items created on a later reload.
        this.matrix = baseMatrix;

        for (SvgPathItem item : paths) {
            if (item != null) {
                item.setBaseMatrix(baseMatrix);
            }
        }
    }

    void setClipRect(Rect clipRect) {
        // Stored so path items created by a later loadSvg get the same bounds; each item refits
        // and recentres at once.
        this.clipRect = clipRect;
        for (SvgPathItem pathItem : paths) {
            pathItem.setBounds(clipRect);
        }
    }

    void setStateWithSize(PipEffect pipEffect, int viewMeasuredWidth, int viewMeasuredHeight) {
        init(false, pipEffect, viewMeasuredWidth, viewMeasuredHeight);
    }

    void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    boolean onTouchEvent(MotionEvent event) {
        // When editable, any path item returning true ends handling, so the sticker itself does
        // not move. Path items return true for every event once their bounds are set.
        if (editable) {
            boolean isConsumed = false;
            for (SvgPathItem pathItem : paths) {
                if (pathItem.onTouchEvent(event)) {
                    isConsumed = true;
                }
            }

            if (isConsumed) {
                return true;
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses bounds scaled about their centre and shifted by offset plus
                // base position. Flips are ignored, since mirroring about the centre leaves the
                // rectangle unchanged. A touch outside sets outside, and later pointer and move
                // events are refused until the next down.
                hitRect.set(bounds);
                hitMatrix.reset();
                hitMatrix.setScale(scale, scale, bounds.centerX(), bounds.centerY());
                hitMatrix.mapRect(hitRect);
                hitRect.left += offsetX + baseX;
                hitRect.top += offsetY + baseY;
                hitRect.right += offsetX + baseX;
                hitRect.bottom += offsetY + baseY;
                if (event.getX() > hitRect.left && event.getX() < hitRect.right && event.getY() > hitRect.top
                        && event.getY() < hitRect.bottom) {
                    outside = false;
                } else {
                    outside = true;
                    return false;
                }

                touchDownX = event.getX(0);
                touchDownY = event.getY(0);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (outside) {
                    return false;
                }

                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    secondTouchX = event.getX(1);
                    secondTouchY = event.getY(1);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (outside) {
                    return false;
                }

                if (multiTouch && event.getPointerCount() == 2) {
                    final float x1 = event.getX(0);
                    final float y1 = event.getY(0);

                    final float x2 = event.getX(1);
                    final float y2 = event.getY(1);

                    // Scale changes by half the relative change in finger spacing; e.g. 200
                    // growing to 240 adds 0.1. A result outside 0.25 up to but not including 2 is
                    // dropped, but the anchors still update.
                    pinchVector.x = touchDownX - secondTouchX;
                    pinchVector.y = touchDownY - secondTouchY;
                    moveVector.x = x1 - x2;
                    moveVector.y = y1 - y2;
                    float scaleFactor = (float) (moveVector.length() / pinchVector.length()) - 1;
                    float candidate = scale + scaleFactor / 2;
                    if (candidate >= 0.25f && candidate < 2) {
                        scale = candidate;
                    }
                    touchDownX = x1;
                    touchDownY = y1;
                    secondTouchX = x2;
                    secondTouchY = y2;
                } else {
                    float x = event.getX(0);
                    float y = event.getY(0);

                    if (pendingAnchor) {
                        pendingAnchor = false;
                        touchDownX = x;
                        touchDownY = y;
                    }
                    // A one-finger drag moves the offset by the full finger travel, unlike the
                    // half-speed drag inside path items.
                    offsetX += (x - touchDownX);
                    offsetY += (y - touchDownY);
                    touchDownX = x;
                    touchDownY = y;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                multiTouch = false;
                pendingAnchor = true;
                // Lifting an extra finger is consumed only when the touch started on the sticker.
                return !outside;
            default:
        }
        // Other actions, including ACTION_UP, fall through here and are not consumed.
        return false;
    }

    void setFlipY(boolean mirrored) {
        flipY = mirrored;
    }

    boolean isEditable() {
        return editable;
    }

    int getId() {
        return state != null ? state.getType() : -1;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    PipEffect toState() {
        // Positions are divided by the same smaller view side init multiplies by, so a round trip
        // keeps them; e.g. offsetX 108 with 1080 gives 0.1.
        final float maxSize = Math.min(width, height);

        // A fresh effect of the same type is filled in; the one passed to init is left unchanged.
        PipEffect state = PipEffect.create(this.state.getType());

        if (paths == null || paths.isEmpty()) {
            // With no path items, the SVG is parsed again so the exported state includes them.
            loadSvg();
        }

        for (SvgPathItem pathItem : paths) {
            if (pathItem != null) {
                state.addPath(pathItem.toState(maxSize));
            }
        }

        state.setScale(scale);
        state.setPosX(offsetX / maxSize);
        state.setPosY(offsetY / maxSize);
        state.setSvgWidth(svgWidth);
        state.setSvgHeight(svgHeight);
        state.setFlipX(flipX);
        state.setFlipY(flipY);
        return state;
    }

    boolean isFlipX() {
        return flipX;
    }

    boolean isFlipY() {
        return flipY;
    }
}
