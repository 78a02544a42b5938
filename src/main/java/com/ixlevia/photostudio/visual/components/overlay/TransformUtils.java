package com.ixlevia.photostudio.visual.components.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.ObjectCookies;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

/**
 * Provides transformation utilities.
 */
public class TransformUtils {
    private static float normalizeAngle(float degrees) {
        // Java's % keeps the sign, so results lie in (-360, 360), e.g. -370 gives -10.
        return degrees % 360f;
    }
    private static float angleDelta(float a, float b) {
        // normalize angles
        a = normalizeAngle(a);
        b = normalizeAngle(b);
        // Difference of two normalized angles lies in (-720, 720); one 360 step brings values
        // within ±180 of zero back into [-180, 180], e.g. 350 - 10 = 340 becomes -20.
        float delta = a - b;
        if (delta < -180f) {
            delta += 360f;
        } else if (delta > 180f) {
            delta -= 360f;
        }
        return delta;
    }

    /**
     * Gets the scale value. The scale is restricted to the range from 0.55 to 1.75.
     *
     * @param newDistance the current distance between opposite corners.
     * @param oldDistance the previous distance between opposite corners.
     * @param scale the previous scale.
     */
    public static float computeScale(float newDistance, float oldDistance, float scale) {
        // Square root damps the gesture: doubling the distance multiplies the scale by about
        // 1.414.
        scale *= (float)Math.sqrt(newDistance / oldDistance);

        // A zero old distance gives infinity and is clamped to 1.75; if both distances are zero
        // the result is NaN, which passes both checks unchanged.
        if (scale <= 0.55f) {
            scale = 0.55f;
        }
        if (scale >= 1.75f) {
            scale = 1.75f;
        }
        return scale;
    }

    /**
     * Calculates the angle between two lines with origin in the disposable point.
     *
     * @param x1 x-coordinate of start point.
     * @param y1 y-coordinate of start point.
     * @param xo x-coordinate of origin point.
     * @param yo y-coordinate of origin point.
     * @param x2 x-coordinate of end point.
     * @param y2 y-coordinate of end point.
     * @return the angle in degrees.
     */
    public static float rotationAngle(float x1, float y1, float xo, float yo, float x2, float y2, float xi, float yi) {
        // The end direction is measured from (xi, yi) and the start direction from (xo, yo); the
        // result is the signed turn between them in degrees.
        return angleDelta((float) Math.toDegrees((float) Math.atan2(y2 - yi, x2 - xi)), (float) Math.toDegrees((float) Math.atan2(y1 - yo, x1 - xo)));
    }

    /**
     * Calculates a new coordinates of point when rotated by certain angle.
     *
     * @param x the x-coordinate of rotating point.
     * @param y the y-coordinate of rotating point.
     * @param angle the ratation angle in degrees.
     * @param x0 the x-coordinate of rotation origin.
     * @param y0 the y-coordinate of rotation origin.
     * @return the new coordinates of the rotating point.
     */
    private static PointF rotatePoint(float x, float y, float angle, float x0, float y0) {
        PointF point = new PointF();

        // Negated angle turns the standard rotation formula into the same direction as
        // Canvas.rotate, which is clockwise on screen for positive degrees.
        angle = (float)Math.toRadians(angle * -1);
        point.x = (float) ((x - x0) * Math.cos(angle) + (y - y0) * Math.sin(angle) + x0);
        point.y = (float) ((y - y0) * Math.cos(angle) - (x - x0) * Math.sin(angle) + y0);

        return point;
    }

    /**
     * Gets the SVG bounds.
     *
     * @param cookies the SVG information.
     * @param contextWidth the View width.
     * @param contextHeight the View height.
     * @param neww the source width.
     * @param newh the source height.
     * @return new bounds.
     */
    public static RectF getBounds(SvgCookies cookies, int contextWidth, int contextHeight, float neww, float newh) {
        RectF rect = new RectF();
        computeRect(cookies, neww, newh, cookies.getScaleX(), cookies.getScaleY(), contextWidth, contextHeight, rect);
        return rect;
    }

    public static void computeRect(SvgCookies cookies, float neww, float newh, float scalex, float scaley, int contextWidth, int contextHeight, RectF rect) {
        if (!cookies.isRotateRight && !cookies.isRotateLeft) {
            // Sizes and offsets are fractions of the view. The rect is centered at width * (offset
            // + neww / 2) and is width * neww * (2 * scale - 1) wide, e.g. width 1000, neww 0.5,
            // offset 0.25 gives 250..750 at scale 1 and 0..1000 at scale 1.5.
            float right = contextWidth * scalex * neww + contextWidth * cookies.getLeftOffset();
            float left = contextWidth * neww + 2 * contextWidth * cookies.getLeftOffset() - right;

            float bottom = contextHeight * scaley * newh + contextHeight * cookies.getTopOffset();
            float top = contextHeight * newh + 2 * contextHeight * cookies.getTopOffset() - bottom;

            rect.set(left, top, right, bottom);
        } else {
            // For a quarter turn the height fraction is laid out along x and the width fraction
            // along y.
            float ax = contextWidth * cookies.getLeftOffset() + contextWidth * scalex * newh;
            float ay = contextHeight * cookies.getTopOffset() + contextHeight * scaley * neww;
            float bx = contextWidth * newh - ax + 2 * contextWidth * cookies.getLeftOffset();
            float by = contextHeight * neww - ay + 2 * contextHeight * cookies.getTopOffset();

            // Both edges are rebuilt from the center and the swapped half-extents so the rect is
            // the one rotated about its center.
            float left = (ax + bx - (ay - by)) / 2f;
            float right = (ax + bx + (ay - by)) / 2f;

            float top = (ay + by - (ax - bx)) / 2f;
            float bottom = (ay + by + (ax - bx)) / 2f;

            // change for rotate left
            if (cookies.isRotateLeft) {
                // Rotate left mirrors the vertical position: the new top is the view height minus
                // the old bottom.
                top = contextHeight - bottom;
                bottom = top + Math.abs(ax - bx);
            }

            rect.set(left, top, right, bottom);
        }
    }

    /**
     * Normalize a bounds according to the aspect ratio.
     *
     * @param object the object to be draw.
     */
    public static void normalizeScale(ObjectCookies object) {
        // The larger side becomes 1 and the other keeps the aspect ratio; if both are zero the
        // division gives NaN.
        float s = Math.max(object.width, object.height);
        object.width /= s;
        object.height /= s;

        object.width /= object.cookies.getDiff();
        object.height /= object.cookies.getDiff();
    }

    public static void computeBounds(ObjectCookies object, int contextWidth, int contextHeight, RectF rect) {
        SvgCookies cookies = object.cookies;
        computeRect(cookies, object.width, object.height, cookies.getScaleX(), cookies.getScaleY(), contextWidth, contextHeight, rect);
    }

    /**
     * Returns corners clockwise from top-left, each rotated by the cookies' angle around the rect
     * center, matching what Canvas.rotate draws.
     */
    public static PointF[] getCornerPoints(SvgCookies cookies, RectF rect) {
        PointF[] corners = new PointF[4];
        float cx = rect.centerX();
        float cy = rect.centerY();
        // left, top
        corners[0] = rotatePoint(rect.left, rect.top, cookies.getAngle(), cx, cy);
        // right, top
        corners[1] = rotatePoint(rect.right, rect.top, cookies.getAngle(), cx, cy);
        // right, bottom
        corners[2] = rotatePoint(rect.right, rect.bottom, cookies.getAngle(), cx, cy);
        // left, bottom
        corners[3] = rotatePoint(rect.left, rect.bottom, cookies.getAngle(), cx, cy);

        return corners;
    }
}
