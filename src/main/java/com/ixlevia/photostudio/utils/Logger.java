package com.ixlevia.photostudio.utils;

/**
 * Crash-report sink. setCrashLogger installs the one CrashLogger forwards to.
 */
public interface Logger {
    void log(String message);

    void setInt(String key, int value);

    void setString(String key, String value);

    void setBool(String key, boolean value);

    void logException(Throwable throwable);

    /**
     * CrashLogger forwards to whichever logger was set last; a later call replaces the earlier
     * one.
     */
    static void setCrashLogger(Logger logger) {
        CrashLogger.logger = logger;
    }
}
