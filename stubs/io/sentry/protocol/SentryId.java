// Stand-in for Sentry's SentryId: a 32-hex-digit event id; the all-zero id means "not sent".
package io.sentry.protocol;

import java.util.UUID;

public final class SentryId {
    public static final SentryId EMPTY_ID = new SentryId("00000000000000000000000000000000");

    private final String value;

    public SentryId() {
        this(UUID.randomUUID().toString().replace("-", ""));
    }

    public SentryId(String value) {
        // Any string is kept as given, unlike Sentry's SentryId, which throws on a value that is
        // not 32 or 36 characters long.
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SentryId && ((SentryId) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
