/*
 * Stand-in for com.larvalabs.svgandroid.SVGParser of the modified svg-android library the app was
 * built with (that build is not published anywhere): reads an SVG's root size and viewBox, its
 * path, rect, circle, ellipse, line, polyline and polygon elements with their fill/stroke (as
 * attributes or in style, inherited from groups) and the transform attributes on the way.
 * Nothing inside defs, clipPath, mask, symbol, pattern or style is drawn.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.graphics.PathParser;
import android.util.Xml;

import com.larvalabs.svgandroid.a.e;
import com.larvalabs.svgandroid.a.f;
import com.larvalabs.svgandroid.a.h;
import com.larvalabs.svgandroid.a.i;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the XML as a stream with a pull parser and keeps a stack with one State for each open
 * element, so that each element takes its matrix, fill, stroke and stroke width from its parent.
 * Tags in HIDDEN, and everything inside them, are counted by a depth counter instead of being
 * pushed, so that their end tags do not pop the stack. The first svg element sets the viewBox and
 * the size; a missing width or height falls back to the viewBox's size. Each element with a
 * transform attribute adds an f node, and each drawable element adds an e node after it and an
 * SVG.Shape carrying its full matrix. Any exception raised while parsing comes out as an
 * SVGParseException.
 */
public class SVGParser {
    private static final List<String> HIDDEN = Arrays.asList("defs", "clipPath", "mask", "symbol", "pattern", "style");
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d*\\.?\\d+)([eE][-+]?\\d+)?");

    /** Matrix, fill, stroke and stroke width in force on one element (colours as written). */
    private static class State {
        Matrix matrix = new Matrix();
        String fill = "#000000";
        String stroke = "none";
        float strokeWidth = 1;
    }

    public static SVG getSVGFromResource(Resources resources, int resId) {
        InputStream in = resources.openRawResource(resId);
        try {
            return getSVGFromInputStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static SVG getSVGFromInputStream(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            return parse(parser);
        } catch (Exception e) {
            throw new SVGParseException(String.valueOf(e));
        }
    }

    private static SVG parse(XmlPullParser parser) throws Exception {
        List<i> nodes = new ArrayList<>();
        List<SVG.Shape> shapes = new ArrayList<>();
        Deque<State> states = new ArrayDeque<>();
        states.push(new State());
        float width = -1, height = -1;
        RectF viewBox = null;
        int hidden = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                if (hidden > 0) {
                    hidden--;
                } else {
                    states.pop();
                }
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (hidden > 0 || HIDDEN.contains(tag)) {
                hidden++;
                continue;
            }
            State parent = states.peek();
            State state = new State();
            state.matrix.set(parent.matrix);
            state.fill = attr(parser, "fill", parent.fill);
            state.stroke = attr(parser, "stroke", parent.stroke);
            state.strokeWidth = number(attr(parser, "stroke-width", null), parent.strokeWidth);
            states.push(state);
            if ("svg".equals(tag) && width < 0) {
                String box = parser.getAttributeValue(null, "viewBox");
                if (box != null) {
                    float[] v = numbers(box);
                    viewBox = new RectF(v[0], v[1], v[0] + v[2], v[1] + v[3]);
                }
                width = number(parser.getAttributeValue(null, "width"), viewBox != null ? viewBox.width() : 0);
                height = number(parser.getAttributeValue(null, "height"), viewBox != null ? viewBox.height() : 0);
            }
            Path path = shape(tag, parser);
            String transform = parser.getAttributeValue(null, "transform");
            if (transform != null) {
                Matrix matrix = transform(transform);
                state.matrix.preConcat(matrix);
                RectF rect = new RectF();
                if (path != null) {
                    path.computeBounds(rect, true);
                }
                nodes.add(new i(new f(matrix, rect)));
            }
            if (path != null) {
                nodes.add(new i(new e(path)));
                shapes.add(new SVG.Shape(path, new Matrix(state.matrix), color(state.fill), color(state.stroke),
                        state.strokeWidth));
            }
        }
        float scaleX = viewBox != null ? width / viewBox.width() : 1;
        float scaleY = viewBox != null ? height / viewBox.height() : 1;
        return new SVG(new h(nodes, width, height, scaleX, scaleY), shapes, viewBox);
    }

    private static Path shape(String tag, XmlPullParser parser) {
        Path path = new Path();
        switch (tag) {
            case "path":
                String d = parser.getAttributeValue(null, "d");
                return d != null ? PathParser.createPathFromPathData(d) : null;
            case "rect":
                float x = number(parser, "x"), y = number(parser, "y");
                float ry = number(parser, "ry"), rx = number(parser.getAttributeValue(null, "rx"), ry);
                path.addRoundRect(new RectF(x, y, x + number(parser, "width"), y + number(parser, "height")),
                        rx, ry == 0 ? rx : ry, Path.Direction.CW);
                return path;
            case "circle":
                path.addCircle(number(parser, "cx"), number(parser, "cy"), number(parser, "r"), Path.Direction.CW);
                return path;
            case "ellipse":
                float cx = number(parser, "cx"), cy = number(parser, "cy");
                float erx = number(parser, "rx"), ery = number(parser, "ry");
                path.addOval(new RectF(cx - erx, cy - ery, cx + erx, cy + ery), Path.Direction.CW);
                return path;
            case "line":
                path.moveTo(number(parser, "x1"), number(parser, "y1"));
                path.lineTo(number(parser, "x2"), number(parser, "y2"));
                return path;
            case "polyline":
            case "polygon":
                float[] p = numbers(String.valueOf(parser.getAttributeValue(null, "points")));
                for (int k = 0; k + 1 < p.length; k += 2) {
                    if (k == 0) {
                        path.moveTo(p[0], p[1]);
                    } else {
                        path.lineTo(p[k], p[k + 1]);
                    }
                }
                if ("polygon".equals(tag)) {
                    path.close();
                }
                return path;
            default:
                return null;
        }
    }

    /** The transform list applied left to right, as SVG nests them. */
    private static Matrix transform(String value) {
        Matrix matrix = new Matrix();
        Matcher m = TRANSFORM.matcher(value);
        while (m.find()) {
            float[] v = numbers(m.group(2));
            Matrix step = new Matrix();
            switch (m.group(1)) {
                case "matrix":
                    step.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
                    break;
                case "translate":
                    step.setTranslate(v[0], v.length > 1 ? v[1] : 0);
                    break;
                case "scale":
                    step.setScale(v[0], v.length > 1 ? v[1] : v[0]);
                    break;
                case "rotate":
                    step.setRotate(v[0], v.length > 2 ? v[1] : 0, v.length > 2 ? v[2] : 0);
                    break;
                case "skewX":
                    step.setSkew((float) Math.tan(Math.toRadians(v[0])), 0);
                    break;
                case "skewY":
                    step.setSkew(0, (float) Math.tan(Math.toRadians(v[0])));
                    break;
                default:
                    break;
            }
            matrix.preConcat(step);
        }
        return matrix;
    }

    /** An attribute, or the same property in the style attribute, or the fallback. */
    private static String attr(XmlPullParser parser, String name, String fallback) {
        String style = parser.getAttributeValue(null, "style");
        if (style != null) {
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0 && declaration.substring(0, colon).trim().equals(name)) {
                    return declaration.substring(colon + 1).trim();
                }
            }
        }
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : fallback;
    }

    /** Null for "none"; #rgb, #rrggbb and the colour names Color knows; black otherwise. */
    private static Integer color(String value) {
        if ("none".equals(value)) {
            return null;
        }
        if (value.length() == 4 && value.charAt(0) == '#') {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3)
                    + value.charAt(3);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static float number(XmlPullParser parser, String name) {
        return number(parser.getAttributeValue(null, name), 0);
    }

    /** The leading number of a length such as "12.5px"; the fallback when there is none or it is a percentage. */
    private static float number(String value, float fallback) {
        if (value == null || value.endsWith("%")) {
            return fallback;
        }
        Matcher m = NUMBER.matcher(value.trim());
        return m.lookingAt() ? Float.parseFloat(m.group()) : fallback;
    }

    private static float[] numbers(String value) {
        List<Float> list = new ArrayList<>();
        Matcher m = NUMBER.matcher(value);
        while (m.find()) {
            list.add(Float.parseFloat(m.group()));
        }
        float[] result = new float[list.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = list.get(k);
        }
        return result;
    }
}
