// Stand-in for Sentry's SentryAndroid: builds the options, lets the caller configure them and
// starts the in-memory Sentry stand-in with them.
package io.sentry.android.core;

import android.content.Context;
import io.sentry.Sentry;

public final class SentryAndroid {
    private SentryAndroid() {
    }

    public static void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        // The options start from their defaults alone, unlike SentryAndroid, which first reads
        // settings such as the DSN from the manifest's meta-data and then runs the callback.
        SentryAndroidOptions options = new SentryAndroidOptions();
        if (configuration != null) configuration.configure(options);
        Sentry.init(options);
    }
}
