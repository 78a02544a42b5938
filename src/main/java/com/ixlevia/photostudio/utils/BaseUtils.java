package com.ixlevia.photostudio.utils;

/**
 * Base of the app's utilities object handed to AppContext.setup.
 */
public class BaseUtils {
}
