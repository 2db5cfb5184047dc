// Stand-in for a Sentry event: what one capture call recorded, kept in memory (Sentry.CAPTURED).
package io.sentry;

import io.sentry.protocol.SentryId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SentryEvent {
    public final SentryId id = new SentryId();
    public final String message;
    public final Throwable throwable;
    public final SentryLevel level;
    public final String environment;
    public final Map<String, String> tags;
    public final Map<String, Object> extras;
    public final io.sentry.protocol.User user;
    public final List<String> breadcrumbs;

    SentryEvent(String message, Throwable throwable, SentryLevel level, String environment,
                Scope scope, List<String> breadcrumbs) {
        this.message = message;
        this.throwable = throwable;
        // A level set on the scope wins over the one passed to the capture call.
        this.level = scope.level != null ? scope.level : level != null ? level : SentryLevel.ERROR;
        this.environment = environment;
        this.tags = new LinkedHashMap<>(scope.tags);
        this.extras = new LinkedHashMap<>(scope.extras);
        this.user = scope.user;
        this.breadcrumbs = new ArrayList<>(breadcrumbs);
    }
}
