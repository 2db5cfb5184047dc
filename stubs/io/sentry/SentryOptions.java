// Stand-in for Sentry's SentryOptions: the settings Sentry.init takes; only environment and the
// breadcrumb limit change what is recorded.
package io.sentry;

public class SentryOptions {
    private String environment;
    private int maxBreadcrumbs = 100;

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setMaxBreadcrumbs(int maxBreadcrumbs) {
        this.maxBreadcrumbs = maxBreadcrumbs;
    }

    public int getMaxBreadcrumbs() {
        return maxBreadcrumbs;
    }
}
