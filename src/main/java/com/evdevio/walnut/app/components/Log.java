/*
 * Routes all app logging into Crashlytics' log at the matching Android priority instead of plain
 * logcat. Warn-level logging comes only without a Throwable. The debug and info overloads that
 * take one drop it. The error and "p" variants also log the throwable's message and print its
 * stack trace. The static logger adapts this class to the UPI SDK's ParentLogger, so the SDK's
 * messages and exceptions go to the same place.
 */
package com.evdevio.walnut.app.components;

import com.crashlytics.android.Crashlytics;
import com.garvanix.upisdk.components.Log.ParentLogger;

public class Log {

    private static boolean forceLogging = false;

    /**
     * The SDK's p calls land at INFO level, and its exceptions are reported as non-fatal
     * Crashlytics exceptions.
     */
    public static ParentLogger logger = new ParentLogger() {
        @Override
        public void p(String tag, String msg) {
            Log.p(tag, msg);
        }

        @Override
        public void p(String tag, String message, Throwable t) {
            Log.p(tag, message, t);
        }

        @Override
        public void logException(Throwable ex) {
            Crashlytics.logException(ex);
        }
    };

    public static void d(String tag, String message) {
        Crashlytics.log(android.util.Log.DEBUG, tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Crashlytics.log(android.util.Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        Crashlytics.log(android.util.Log.INFO, tag, message);
    }

    public static void i(String tag, String message, Throwable t) {
        Crashlytics.log(android.util.Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        Crashlytics.log(android.util.Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        Crashlytics.log(android.util.Log.ERROR, tag, message);
    }

    /**
     * A null throwable is allowed and logs only the message.
     */
    public static void e(String tag, String message, Throwable t) {
        Crashlytics.log(android.util.Log.ERROR, tag, message);
        if(t != null) {
            Crashlytics.log(android.util.Log.ERROR, tag, t.getMessage());
            t.printStackTrace();
        }
    }

    public static void p(String tag, String message)
    {
        Crashlytics.log(android.util.Log.INFO, tag, message);
    }

    public static void p(String tag, String message, Throwable t)
    {
        Crashlytics.log(android.util.Log.INFO, tag, message);
        if(t != null) {
            Crashlytics.log(android.util.Log.INFO, tag, t.getMessage());
            t.printStackTrace();
        }
    }

    public static void logCrashlyticsException(Throwable ex)
    {
        Crashlytics.logException(ex);
    }
}
