/*
 * Package-private logging entry points with severity levels, event reporting and breadcrumb calls;
 * every method body is empty, so callers can pass any arguments, including null, without effect.
 */
package com.priralia.moduleCommon;

import java.util.HashMap;

/**
 * dummy class for internal logging to sentry; all functions are no-ops
 */
class LogHelper {

    /**
     * Levels rise with severity, from debug at 1 to error at 4, and are meant as the int level
     * argument of sendSentryEvent.
     */
    static final int SENTRY_LEVEL_DEBUG = 1;
    static final int SENTRY_LEVEL_INFO = 2;
    static final int SENTRY_LEVEL_WARNING = 3;
    static final int SENTRY_LEVEL_ERROR = 4;

    static void sendSentryEvent(String message, String measurementClass, int level) {

    }

    static void sendSentryEvent(String message, String measurementClass, int level, Throwable exception, HashMap<String, Object> additionalTags) {

    }

    static void addBreadcrumb(String message) {

    }

    static void addBreadcrumb(String message, String category) {

    }

    static void addBreadcrumb(String message, String category, HashMap<String, Object> additionalTags) {

    }

    static void clearBreadcrumbs() {

    }
}
