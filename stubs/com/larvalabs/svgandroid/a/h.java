/*
 * Stand-in for com.larvalabs.svgandroid.a.h of the modified svg-android library (see SVGParser):
 * the root svg element with its size and its elements flattened in document order. The fields b
 * and c are the viewBox scale (width / viewBox width, height / viewBox height; 1 without a
 * viewBox).
 */
package com.larvalabs.svgandroid.a;

import java.util.List;

public class h {
    private final List<i> elements;
    private final float width;
    private final float height;
    public float b;
    public float c;

    public h(List<i> elements, float width, float height, float scaleX, float scaleY) {
        this.elements = elements;
        this.width = width;
        this.height = height;
        this.b = scaleX;
        this.c = scaleY;
    }

    public List<i> a() {
        return elements;
    }

    public float b() {
        return width;
    }

    public float c() {
        return height;
    }
}
