package com.ixlevia.photostudio.utils;

/**
 * Display formatting of names.
 */
public class TextFormat {
    /** The name with its first letter in upper case. */
    public static String formatName(String name) {
        // Null and empty names are returned as they are.
        if (name == null || name.isEmpty()) {
            return name;
        }
        // "sepia" becomes "Sepia"; the rest keeps its case.
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
