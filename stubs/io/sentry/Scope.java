// Stand-in for Sentry's Scope: tags, extras, level and user that are copied onto every event captured
// while it is the current scope.
package io.sentry;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scope {
    final Map<String, String> tags = new LinkedHashMap<>();
    final Map<String, Object> extras = new LinkedHashMap<>();
    SentryLevel level;
    io.sentry.protocol.User user;

    public synchronized void setTag(String key, String value) {
        tags.put(key, value);
    }

    public synchronized void setExtra(String key, String value) {
        extras.put(key, value);
    }

    public synchronized void setLevel(SentryLevel level) {
        this.level = level;
    }

    public synchronized void setUser(io.sentry.protocol.User user) {
        this.user = user;
    }

    public synchronized io.sentry.protocol.User getUser() {
        return user;
    }

    public synchronized Map<String, String> getTags() {
        return new LinkedHashMap<>(tags);
    }

    public synchronized Map<String, Object> getExtras() {
        return new LinkedHashMap<>(extras);
    }

    public synchronized SentryLevel getLevel() {
        return level;
    }

    synchronized Scope copy() {
        Scope copy = new Scope();
        copy.tags.putAll(tags);
        copy.extras.putAll(extras);
        copy.level = level;
        // The copy shares this User object; Sentry's own Scope copy makes a new User.
        copy.user = user;
        return copy;
    }
}
