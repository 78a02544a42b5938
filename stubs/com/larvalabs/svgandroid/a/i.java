/*
 * Stand-in for com.larvalabs.svgandroid.a.i of the modified svg-android library (see SVGParser):
 * a node of the document's element list, holding a path element (e) or a transform element (f).
 */
package com.larvalabs.svgandroid.a;

public class i {
    private final Object element;

    public i(Object element) {
        this.element = element;
    }

    public Object a() {
        return element;
    }
}
