package com.ixlevia.photostudio.visual.components.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.cookies.ObjectCookies;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVGParser;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Draws an SVG, Bitmap or SVG file on canvas.
 */
public class SvgDrawer {
    /**
     * Shared by the selection border and, through its alpha, by every bitmap draw, so callers must
     * restore any alpha they change.
     */
    private static Paint borderPaint;
    /**
     * Transparent color with SRC_IN gives result alpha 0 wherever it draws, so drawing a rect with
     * it clears the pixels under that rect.
     */
    private static Paint fillPaint = new Paint();
    private static Drawable rotateIcon;
    private static Drawable resizeIcon;
    private static Bitmap cornerBitmap;

    static {
        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setAntiAlias(true);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Runs on first use of the class, so AppContext must already hold a context by then.
        Resources res = AppContext.getContext().getResources();

        int selectionColor = res.getColor(R.color.selection_color);
        int strokeWidth = res.getDimensionPixelSize(R.dimen.one_dp);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(selectionColor);
    }

    /**
     * Icons are loaded lazily and reloaded when the cached corner bitmap has been recycled, since
     * drawSelection reads all three without null checks.
     */
    private static void loadIcons() {
        if (cornerBitmap == null || cornerBitmap.isRecycled()) {
            Resources res = AppContext.getContext().getResources();
            rotateIcon = BitmapCache.getDrawable(res, R.drawable.rotate, true);
            resizeIcon = BitmapCache.getDrawable(res, R.drawable.resize, true);
            cornerBitmap = BitmapCache.getCornerBitmap(res);
        }
    }

    /**
     * Draws from resource.
     *
     * @param context the Android Context.
     * @param c the Canvas to draw on.
     * @param resId the SVG resource identifier.
     * @param cookies the SVG information.
     */
    public static void drawSvgResource(Context context, Canvas c, int resId, SvgCookies cookies) {
        if (context == null || c == null) {
            throw new NullPointerException();
        }

        // Parses the resource again on every call; nothing is cached here.
        SVG svg = SVGParser.getSVGFromResource(context.getResources(), resId);
        svg.applyCookies(cookies);
        drawSvgPicture(c, svg, cookies);
    }

    /**
     * Draws a Bitmap described by the cookies. The object will not be centered.
     *
     * @param context the Android Context.
     * @param c the Canvas to draw on.
     * @param cookies the SVG information.
     * @see #drawSvg(Context, Canvas, SvgCookies, boolean)
     */
    public static void drawSvg(Context context, Canvas c, SvgCookies cookies) {
        drawSvg(context, c, cookies, false);
    }

    /**
     * Draws a Bitmap described by the cookies with normalized scale.
     *
     * @param context the Android Context.
     * @param c the Canvas to draw on.
     * @param cookies the SVG information.
     * @param centered <code>true</code> to draw in the center.
     */
    public static void drawSvg(Context context, Canvas c, SvgCookies cookies, boolean centered) {
        drawBitmapCookie(context, c, cookies, centered, true);
    }

    /**
     * Draws a bitmap cookie.
     *
     * @param context the Andoid Context.
     * @param c the Canvas to draw on.
     * @param cookies the cookies information.
     * @param centered <code>true</code> to draw in the center.
     * @param normalized to show if is drawn according to the scale values.
     * @throws NullPointerException if cookies could not be loaded as bitmap.
     */
    public static void drawBitmapCookie(Context context, Canvas c, SvgCookies cookies, boolean centered, boolean normalized) {
        // The context is not checked but is dereferenced on every path below.
        if (c == null || cookies == null) {
            throw new NullPointerException();
        }
        Bitmap bitmap = null;
        // resource bitmap
        if (cookies.getResId() > 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), cookies.getResId());
        } else { // asset, content uri or file
            InputStream is = null;
            try {
                if (cookies.getFilePath().startsWith("file:///android_asset/")) {
                    is = context.getAssets().open(cookies.getFilePath().substring("file:///android_asset/".length()));
                } else if (cookies.getUri() != null) {
                    is = context.getContentResolver().openInputStream(cookies.getUri());
                } else {
                    is = new FileInputStream(cookies.getFilePath());
                }
                // Any failure to open or decode leaves the bitmap null and is reported below as a
                // NullPointerException rather than the original exception.
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception ignore) {} finally {
                FileIOTools.close(is);
            }
        }

        if (bitmap == null) {
            throw new NullPointerException("Can not open file path! - " + cookies.getFilePath());
        }

        // Temporary holder so this one-off draw can reuse the same bounds math as interactive
        // objects.
        ObjectCookies object = new ObjectCookies(0, "");
        object.cookies = cookies;
        object.scaleX = 1;
        object.scaleY = 1;
        // initialize a scale to fit the shape into the canvas
        if (Float.compare(cookies.getX(), 0f) == 0) {
            Point canvasSize = new Point(c.getWidth(), c.getHeight());
            // With a quarter turn the bitmap's width lies along the canvas height, so the divisors
            // swap.
            if (cookies.isRotateRight || cookies.isRotateLeft) {
                object.width = bitmap.getWidth() / (float) canvasSize.y;
                object.height = bitmap.getHeight() / (float) canvasSize.x;
            } else {
                object.width = bitmap.getWidth() / (float) canvasSize.x;
                object.height = bitmap.getHeight() / (float) canvasSize.y;
            }
        } else {
            object.width = cookies.getX();
            object.height = cookies.getY();
        }
        if (normalized) {
            // After this the larger side is 1 divided by the cookies' diff, e.g. 0.5 x 0.25
            // becomes 1 x 0.5 before that division.
            TransformUtils.normalizeScale(object);
        }
        // Offsets are fractions of the canvas; with size 1 x 0.5 this gives left 0 and top 0.25.
        if (centered) {
            object.cookies.setLeftOffset((1.0f - object.width) / 2f);
            object.cookies.setTopOffset((1.0f - object.height) / 2f);
        }

        drawCookieBitmap(c, 0, 0, c.getWidth(), c.getHeight(), object, bitmap, false, false);
        // The decoded bitmap is owned here and recycled right after drawing, so it must not escape
        // this method.
        bitmap.recycle();
    }

    /**
     * Draws the SVG file.
     *
     * @param context the Android Context.
     * @param c the Canvas to draw on.
     * @param filePath full path to the SVG file.
     * @param cookies the SVG information.
     * @throws NullPointerException if the canvas, file path or cookies are <code>null</code>.
     * @throws SVGParseException if the SVG file could not be opened or parsed.
     * @see #drawSvgFile(Context, Canvas, String, SvgCookies, boolean)
     */
    public static void drawSvgFile(Context context, Canvas c, String filePath, SvgCookies cookies) {
        drawSvgFile(context, c, filePath, cookies, true);
    }

    public static void drawSvgFile(Context context, Canvas c, String filePath, SvgCookies cookies, boolean normalized) {
        if (c == null || filePath == null || cookies == null) {
            throw new NullPointerException();
        }

        SVG svg = null;

        InputStream is = null;
        try {
            if (filePath.startsWith("file:///android_asset/")) {
                is = context.getAssets().open(filePath.substring("file:///android_asset/".length()));
            } else if (cookies.getUri() != null) {
                is = context.getContentResolver().openInputStream(cookies.getUri());
            } else {
                is = new FileInputStream(filePath);
            }
            svg = SVGParser.getSVGFromInputStream(is);
        } catch (Exception ignore) {
        } finally {
            FileIOTools.close(is);
        }

        // A parsed SVG without a picture is treated the same as a failed open or parse.
        if (svg == null || svg.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }

        svg.applyCookies(cookies);
        drawSvgPicture(c, svg, cookies, normalized);
    }

    public static void drawCookieBitmap(Canvas c, int x, int y, int width, int height, ObjectCookies object, Bitmap bitmap, boolean selected, boolean fill) {
        if (c == null || object == null) {
            return;
        }

        RectF rect = TransformUtils.getBounds(object.cookies, width, height, object.width, object.height);
        // Bounds are computed relative to a width x height area and then shifted to the x, y
        // origin.
        rect.set(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);

        c.save();
        // Rotation is about the rect center and applies to the selection frame and the content
        // alike.
        c.rotate(object.cookies.getAngle(), rect.centerX(), rect.centerY());

        if (selected) {
            if (fill) {
                c.drawRect(rect, fillPaint);
            }
            drawSelection(c, rect);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            // Alpha is borrowed on the shared border paint and reset to 255 afterwards so the
            // selection frame stays opaque.
            borderPaint.setAlpha(object.cookies.getAlpha());
            // Flip is applied after the selection frame is drawn, so only the content is mirrored.
            c.scale(object.cookies.isFlipHorizontal() ? -1 : 1, object.cookies.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
            // Width and height are stretched by the object's own scale, anchored at the left and
            // top edges.
            rect.right = rect.left + rect.width() * object.scaleX;
            rect.bottom = rect.top + rect.height() * object.scaleY;
            c.drawBitmap(bitmap, null, rect, borderPaint);
            borderPaint.setAlpha(255);
        }

        c.restore();
    }

    /**
     * Draws the SVG picture or shape using {@link ObjectCookies} information.
     */

    public static void drawCookiePicture(Canvas c, int x, int y, int width, int height, ObjectCookies object, boolean selected, boolean fill) {
        if (c == null) {
            return;
        }

        RectF rect = TransformUtils.getBounds(object.cookies, width, height, object.width, object.height);
        rect.set(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);

        c.save();

        c.rotate(object.cookies.getAngle(), rect.centerX(), rect.centerY());
        // The clearing rect is drawn before the content, so the picture lands on a cleared area.
        if (fill) {
            c.drawRect(rect, fillPaint);
        }
        if (selected) {
            drawSelection(c, rect);
        }
        c.scale(object.cookies.isFlipHorizontal() ? -1 : 1, object.cookies.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
        // Assumes object.cookies and object.svgSource are set; only the canvas is checked.
        c.drawPicture(object.svgSource.getPicture(), rect);

        c.restore();
    }

    /**
     * Draw a border around the SVG with corners and control buttons.
     *
     * @param c the Canvas to draw on.
     * @param rect the rectangle to align frame.
     */
    public static void drawSelection(Canvas c, RectF rect) {
        loadIcons();
        c.drawRect(rect, borderPaint);

        // Subtracting half the corner bitmap's width centers each corner bitmap on a rect corner;
        // the same offset is used vertically.
        int xOffset = (int) (cornerBitmap.getWidth() / 2f);

        int left = (int) (rect.left - xOffset);
        int top = (int) (rect.top - xOffset);
        int right = (int) (rect.right - xOffset);
        int bottom = (int) (rect.bottom - xOffset);
        c.drawBitmap(cornerBitmap, left, top, borderPaint);
        c.drawBitmap(cornerBitmap, right, top, borderPaint);
        c.drawBitmap(cornerBitmap, left, bottom, borderPaint);
        c.drawBitmap(cornerBitmap, right, bottom, borderPaint);

        // Icons are drawn at two thirds of their intrinsic size, centered on corners, e.g. a 60 px
        // icon spans 40 px.
        int dwX = rotateIcon.getIntrinsicWidth() / 3;
        int dwY = rotateIcon.getIntrinsicHeight() / 3;

        rotateIcon.setBounds((int) (rect.left - dwX), (int) (rect.top - dwY), (int) (rect.left + dwX), (int) (rect.top + dwY));
        rotateIcon.draw(c);

        // Rotate handles sit on the top-left and bottom-right corners, resize handles on the other
        // two.
        rotateIcon.setBounds((int) (rect.right - dwX), (int) (rect.bottom - dwY), (int) (rect.right + dwX), (int) (rect.bottom + dwY));
        rotateIcon.draw(c);

        resizeIcon.setBounds((int) (rect.left - dwX), (int) (rect.bottom - dwY), (int) (rect.left + dwX), (int) (rect.bottom + dwY));
        resizeIcon.draw(c);

        resizeIcon.setBounds((int) (rect.right - dwX), (int) (rect.top - dwY), (int) (rect.right + dwX), (int) (rect.top + dwY));
        resizeIcon.draw(c);
    }

    public static void drawSvgPicture(Canvas canvas, SVG svg, SvgCookies cookies) {
        drawSvgPicture(canvas, svg, cookies, true);
    }

    public static void drawSvgPicture(Canvas canvas, SVG svg, SvgCookies cookies, boolean normalized) {
        if (canvas == null)
            return;

        ObjectCookies object = new ObjectCookies(0, "");
        object.svgSource = svg;
        object.cookies = cookies;
        Picture picture = svg.getPicture();
        // Base scale is the picture size divided by the bounds (viewBox) size when there are
        // bounds; otherwise it stays 1.
        if (svg.hasBounds()) {
            object.scaleX = picture.getWidth() / svg.getBounds().width();
            object.scaleY = picture.getHeight() / svg.getBounds().height();
        } else {
            object.scaleX = 1.0f;
            object.scaleY = 1.0f;
        }
        // initialize a scale to fit the shape into the canvas
        if (Float.compare(cookies.getX(), 0f) == 0) {
            // With a quarter turn the picture's width lies along the canvas height, so the
            // divisors swap.
            if (cookies.isRotateRight || cookies.isRotateLeft) {
                object.width = picture.getWidth() / (float) canvas.getHeight();
                object.height = picture.getHeight() / (float) canvas.getWidth();
            } else {
                object.width = picture.getWidth() / (float) canvas.getWidth();
                object.height = picture.getHeight() / (float) canvas.getHeight();
            }
        } else {
            object.width = cookies.getX();
            object.height = cookies.getY();
        }

        if (normalized) {
            TransformUtils.normalizeScale(object);
        }

        drawCookiePicture(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), object, false, false);
    }
}
