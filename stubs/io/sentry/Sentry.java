// Stand-in for the Sentry SDK facade.
// Nothing leaves the device: while enabled, each capture is recorded in CAPTURED with the tags,
// extras and breadcrumbs in effect at that moment.
package io.sentry;

import io.sentry.protocol.SentryId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sentry {
    /** Options callback as SentryAndroid.init takes it. */
    public interface OptionsConfiguration<T> {
        void configure(T options);
    }

    public static final List<SentryEvent> CAPTURED = new CopyOnWriteArrayList<>();
    public static final List<String> BREADCRUMBS = new ArrayList<>();

    private static final Scope GLOBAL_SCOPE = new Scope();
    // Set while a withScope callback runs on this thread.
    private static final ThreadLocal<Scope> FORKED_SCOPE = new ThreadLocal<>();
    private static volatile SentryOptions options;

    private Sentry() {
    }

    public static void init(SentryOptions newOptions) {
        // Any options enable capture here, and no DSN is read; the Sentry SDK stays disabled when
        // the DSN is empty.
        options = newOptions;
    }

    public static boolean isEnabled() {
        return options != null;
    }


    private static Scope currentScope() {
        Scope forked = FORKED_SCOPE.get();
        return forked != null ? forked : GLOBAL_SCOPE;
    }

    /** Changes stay for every later event. */
    public static void configureScope(ScopeCallback callback) {
        callback.run(currentScope());
    }

    /** Runs the callback on a copy of the current scope; changes apply only inside it. */
    public static void withScope(ScopeCallback callback) {
        Scope previous = FORKED_SCOPE.get();
        FORKED_SCOPE.set(currentScope().copy());
        try {
            callback.run(FORKED_SCOPE.get());
        } finally {
            FORKED_SCOPE.set(previous);
        }
    }

    public static SentryId captureMessage(String message) {
        return capture(message, null, SentryLevel.INFO);
    }

    public static SentryId captureMessage(String message, SentryLevel level) {
        return capture(message, null, level);
    }


    public static SentryId captureException(Throwable throwable) {
        return capture(throwable == null ? null : throwable.getMessage(), throwable, null);
    }

    private static SentryId capture(String message, Throwable throwable, SentryLevel level) {
        SentryOptions current = options;
        if (current == null) return SentryId.EMPTY_ID;
        SentryEvent event;
        Scope scope = currentScope();
        synchronized (scope) {
            synchronized (BREADCRUMBS) {
                event = new SentryEvent(message, throwable, level, current.getEnvironment(), scope, BREADCRUMBS);
            }
        }
        CAPTURED.add(event);
        return event.id;
    }

    public static void addBreadcrumb(String message) {
        SentryOptions current = options;
        if (current == null) return;
        synchronized (BREADCRUMBS) {
            BREADCRUMBS.add(message);
            while (BREADCRUMBS.size() > Math.max(0, current.getMaxBreadcrumbs())) BREADCRUMBS.remove(0);
        }
    }


    /** Events are recorded synchronously, so there is never anything left to wait for. */
    public static void flush(long timeoutMillis) {
    }
}
