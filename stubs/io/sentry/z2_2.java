// Stand-in for a renamed Sentry facade the code calls: m = configureScope; hands on to Sentry.
package io.sentry;

public final class z2_2 {
    private z2_2() {
    }

    public static void m(p2_2.Callback callback) {
        Sentry.m(callback);
    }
}
