package com.priralia.moduleCommon;

import java.util.HashMap;

/**
 * Static logging front end for the app. Every call is written to android.util.Log; warnings and
 * breadcrumbs are also handed to LogHelper.
 */
public final class Log
{
    private Log()
    {
    }

    public static void debug(String tag, String message)
    {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        android.util.Log.i(tag, message);
    }

    /**
     * additionalTags and exception may be null.
     */
    public static void info(String tag, String message, HashMap<String, String> additionalTags, Throwable exception)
    {
        android.util.Log.i(tag, withTags(message, additionalTags), exception);
    }

    public static void warning(String tag, Throwable exception)
    {
        warning(tag, String.valueOf(exception), null, exception);
    }

    public static void warning(String tag, String message)
    {
        warning(tag, message, null, null);
    }

    public static void warning(String tag, String message, Throwable exception)
    {
        warning(tag, message, null, exception);
    }

    public static void warning(String tag, String message, HashMap<String, String> additionalTags)
    {
        warning(tag, message, additionalTags, null);
    }

    /**
     * additionalTags and exception may be null.
     */
    public static void warning(String tag, String message, HashMap<String, String> additionalTags, Throwable exception)
    {
        android.util.Log.w(tag, withTags(message, additionalTags), exception);

        HashMap<String, Object> tags = additionalTags == null ? null : new HashMap<String, Object>(additionalTags);
        LogHelper.sendSentryEvent(message, tag, LogHelper.SENTRY_LEVEL_WARNING, exception, tags);
    }

    public static void addBreadcrumb(String message, String category)
    {
        android.util.Log.d("Breadcrumb", "[" + category + "] " + message);
        LogHelper.addBreadcrumb(message, category);
    }

    public static void clearBreadcrumbs()
    {
        LogHelper.clearBreadcrumbs();
    }

    // Appends the tag map to the message, e.g. "open failed {dbPath=/x}".
    private static String withTags(String message, HashMap<String, String> additionalTags)
    {
        return additionalTags == null ? message : message + " " + additionalTags;
    }
}
