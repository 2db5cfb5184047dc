// Stand-in for Sentry's ScopeCallback: the callback Sentry.configureScope and
// Sentry.withScope run on the scope.
package io.sentry;

public interface ScopeCallback {
    void run(Scope scope);
}
