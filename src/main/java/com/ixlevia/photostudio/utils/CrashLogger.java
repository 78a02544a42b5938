package com.ixlevia.photostudio.utils;

/**
 * Static facade over the Logger installed by Logger.setCrashLogger; does nothing while none is
 * installed.
 */
public final class CrashLogger {
    /**
     * Volatile so a logger installed on one thread is seen by calls on other threads.
     */
    static volatile Logger logger;

    private CrashLogger() {
    }

    /**
     * Messages sent before a logger is installed are dropped, not kept for later.
     */
    public static void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    public static void log(String key, boolean value) {
        if (logger != null) {
            logger.setBool(key, value);
        }
    }

    public static void logException(Throwable throwable) {
        if (logger != null) {
            logger.logException(throwable);
        }
    }
}
