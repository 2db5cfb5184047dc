// Stand-in for Sentry's SentryLogcatAdapter: hands each call on to android.util.Log.
package io.sentry.android.core;

import android.util.Log;

public class SentryLogcatAdapter {
    private SentryLogcatAdapter() {
    }

    /**
     * Only logcat is written here; Sentry's adapter also records each call as a breadcrumb.
     */
    private static int log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        return Log.println(priority, tag, text == null ? "null" : text);
    }

    public static int v(String tag, String msg) { return log(Log.VERBOSE, tag, msg, null); }
    public static int v(String tag, String msg, Throwable tr) { return log(Log.VERBOSE, tag, msg, tr); }
    public static int d(String tag, String msg) { return log(Log.DEBUG, tag, msg, null); }
    public static int d(String tag, String msg, Throwable tr) { return log(Log.DEBUG, tag, msg, tr); }
    public static int i(String tag, String msg) { return log(Log.INFO, tag, msg, null); }
    public static int i(String tag, String msg, Throwable tr) { return log(Log.INFO, tag, msg, tr); }
    public static int w(String tag, String msg) { return log(Log.WARN, tag, msg, null); }
    public static int w(String tag, String msg, Throwable tr) { return log(Log.WARN, tag, msg, tr); }
    public static int e(String tag, String msg) { return log(Log.ERROR, tag, msg, null); }
    public static int e(String tag, String msg, Throwable tr) { return log(Log.ERROR, tag, msg, tr); }
}
