/*
 * Adds nothing to BaseUtils and exposes its inherited behaviour under this class name.
 */
package com.ixlevia.photostudio.utils;

public class ExtendedUtils extends BaseUtils {
}
