// Stand-in for a renamed Sentry facade the code calls: m = configureScope, e = captureMessage,
// h = captureException; hands on to Sentry.
package io.sentry;

public final class z2_2 {
    private z2_2() {
    }

    public static void m(p2_2.Callback callback) {
        Sentry.m(callback);
    }

    public static void e(String message) {
        Sentry.captureMessage(message);
    }

    public static void h(Throwable throwable) {
        Sentry.captureException(throwable);
    }
}
