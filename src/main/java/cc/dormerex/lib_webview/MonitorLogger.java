/*
 * Writes bridge messages to Logcat under one shared tag, with sub-tags built as WebBridge/<name>.
 * Info goes through log, and errors with their stack traces go through the error overloads.
 */
package cc.dormerex.lib_webview;

import android.util.Log;

/**
 * Logcat output of the bridge and its monitor.
 */
public abstract class MonitorLogger {
    public static final String TAG = "WebBridge";

    public static String tagFor(String name) {
        return TAG + "/" + name;
    }

    public static String tag(String name) {
        return tagFor(name);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        // String.valueOf makes a null message print as the text null rather than passing null on.
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void error(String message, Throwable throwable) {
        error(TAG, message, throwable);
    }

    public static void e(String message, Throwable throwable) {
        error(TAG, message, throwable);
    }
}
