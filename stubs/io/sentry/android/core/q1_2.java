// Stand-in for Sentry's SentryLogcatAdapter under the renamed name the code calls; the static
// log methods (h, l, f, g, ...) come from SentryLogcatAdapter and go to android.util.Log.
package io.sentry.android.core;

public final class q1_2 extends SentryLogcatAdapter {
    private q1_2() {
    }
}
