/*
 * Stand-in for com.larvalabs.svgandroid.SVGParseException of the modified svg-android library the
 * app was built with (not published anywhere): an SVG that cannot be read.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {
    public SVGParseException(String message) {
        super(message);
    }
}
