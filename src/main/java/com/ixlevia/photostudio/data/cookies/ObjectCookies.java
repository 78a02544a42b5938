package com.ixlevia.photostudio.data.cookies;

import com.larvalabs.svgandroid.SVG;

/**
 * Placement of one overlay object: its size as a fraction of the canvas, its own scale, its
 * cookies (and a backup of them) and, for vector objects, its parsed SVG.
 */
public class ObjectCookies {
    public int id;
    public String name;
    public SvgCookies cookies;
    public SvgCookies backup;
    public float width;
    public float height;
    public float scaleX = 1;
    public float scaleY = 1;
    public float ratioX;
    public float ratioY;
    public float topOffset;
    public float leftOffset;
    public SVG svgSource;

    /**
     * Only id and name are set; sizes, ratios and offsets start at 0, and cookies, backup and
     * svgSource start at null.
     */
    public ObjectCookies(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
