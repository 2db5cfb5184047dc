// Stand-in for Sentry's SentryLevel: the severity attached to a recorded event.
package io.sentry;

public enum SentryLevel {
    DEBUG, INFO, WARNING, ERROR, FATAL
}
