/*
 * Stand-in for com.larvalabs.svgandroid.a.e of the modified svg-android library (see SVGParser):
 * a path element (path or basic shape), its outline untransformed, in viewBox units.
 */
package com.larvalabs.svgandroid.a;

import android.graphics.Path;

public class e {
    private final Path path;

    public e(Path path) {
        this.path = path;
    }

    public Path a() {
        return path;
    }
}
