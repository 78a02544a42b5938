/*
 * Stand-in for com.larvalabs.svgandroid.SVG of the modified svg-android library (see SVGParser):
 * a parsed document, its element tree and a Picture of it drawn with the cookies' alpha, colour
 * replacement, border and glow.
 */
package com.larvalabs.svgandroid;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.larvalabs.svgandroid.a.h;

import java.util.List;

/**
 * Keeps the parsed shapes and root node and draws them into a Picture. getPicture records once and
 * caches the result, and every setter clears that cache so the next call records again; a(int)
 * always records afresh. Each shape is drawn in order: its glow, then its fill, then its stroke,
 * then the border. The canvas is scaled by the root's b and c and shifted by the viewBox origin.
 * color() first swaps a colour whose RGB matches replacedColor for newColor's RGB, keeping the
 * colour's own alpha, and then multiplies that alpha by the overall alpha.
 */
public class SVG {
    /** One drawn outline: its path, the transform it is drawn with, its colours (null = none). */
    static class Shape {
        final Path path;
        final Matrix matrix;
        final Integer fill;
        final Integer stroke;
        final float strokeWidth;

        Shape(Path path, Matrix matrix, Integer fill, Integer stroke, float strokeWidth) {
            this.path = path;
            this.matrix = matrix;
            this.fill = fill;
            this.stroke = stroke;
            this.strokeWidth = strokeWidth;
        }
    }

    private final h root;
    private final List<Shape> shapes;
    private final RectF viewBox;
    private Picture picture;
    private int alpha = 255;
    private int replacedColor;
    private int newColor;
    private int borderColor;
    private int borderSize;
    private int glowColor;
    private int glowAlpha = -1;
    private float glowSize = -1;

    SVG(h root, List<Shape> shapes, RectF viewBox) {
        this.root = root;
        this.shapes = shapes;
        this.viewBox = viewBox;
    }

    public h a() {
        return root;
    }

    /** The document with every fill in fillColor. */
    public Picture a(int fillColor) {
        return record(fillColor);
    }

    public Picture getPicture() {
        if (picture == null) {
            picture = record(null);
        }
        return picture;
    }

    public boolean hasBounds() {
        return viewBox != null;
    }

    /** The viewBox. */
    public RectF getBounds() {
        return viewBox;
    }

    public void applyCookies(SvgCookies cookies) {
        alpha = cookies.getAlpha();
        setColors(cookies.getReplacedColor(), cookies.getNewColor());
        setBorder(cookies.getBorderColor(), cookies.getBorderSize());
        setGlowColor(cookies.getGlowColor());
        setGlowAlpha(cookies.getGlowAlpha());
        setGlowSize(cookies.getGlowSize());
    }

    /** Fills and strokes of replacedColor are drawn in newColor. */
    public void setColors(int replacedColor, int newColor) {
        this.replacedColor = replacedColor;
        this.newColor = newColor;
        picture = null;
    }

    public void setBorder(int color, int size) {
        borderColor = color;
        borderSize = size;
        picture = null;
    }

    public void setGlowColor(int color) {
        glowColor = color;
        picture = null;
    }

    public void setGlowAlpha(int value) {
        glowAlpha = value;
        picture = null;
    }

    /** A glow of this radius around every outline; none when not positive. */
    public void setGlowSize(float value) {
        glowSize = value;
        picture = null;
    }

    private int color(int c) {
        if ((c & 0xffffff) == (replacedColor & 0xffffff) && replacedColor != newColor) {
            c = (c & 0xff000000) | (newColor & 0xffffff);
        }
        return Color.argb(Color.alpha(c) * alpha / 255, Color.red(c), Color.green(c), Color.blue(c));
    }

    private Picture record(Integer fillColor) {
        Picture result = new Picture();
        Canvas canvas = result.beginRecording((int) Math.ceil(root.b()), (int) Math.ceil(root.c()));
        canvas.scale(root.b, root.c);
        if (viewBox != null) {
            canvas.translate(-viewBox.left, -viewBox.top);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Shape shape : shapes) {
            Path path = new Path();
            shape.path.transform(shape.matrix, path);
            if (glowSize > 0) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(glowColor);
                paint.setAlpha(glowAlpha < 0 ? 255 : glowAlpha);
                paint.setMaskFilter(new BlurMaskFilter(glowSize, BlurMaskFilter.Blur.OUTER));
                canvas.drawPath(path, paint);
                paint.setMaskFilter(null);
            }
            if (shape.fill != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor != null ? fillColor : color(shape.fill));
                canvas.drawPath(path, paint);
            }
            if (shape.stroke != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(shape.strokeWidth);
                paint.setColor(color(shape.stroke));
                canvas.drawPath(path, paint);
            }
            if (borderSize > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderSize);
                paint.setColor(color(borderColor));
                canvas.drawPath(path, paint);
            }
        }
        result.endRecording();
        return result;
    }
}
