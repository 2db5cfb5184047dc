// Stand-in for Sentry's SentryAndroidOptions: holds the Android settings App.configureSentry sets.
// None of them changes what this in-memory stand-in records.
package io.sentry.android.core;

import io.sentry.SentryOptions;

public class SentryAndroidOptions extends SentryOptions {
    private boolean attachViewHierarchy;
    private boolean attachScreenshot;
    private boolean enableNdk = true;
    private boolean attachAnrThreadDump;
    private boolean enableAppLifecycleBreadcrumbs = true;

    public void setAttachViewHierarchy(boolean value) {
        attachViewHierarchy = value;
    }

    public boolean isAttachViewHierarchy() {
        return attachViewHierarchy;
    }

    public void setAttachScreenshot(boolean value) {
        attachScreenshot = value;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setEnableNdk(boolean value) {
        enableNdk = value;
    }

    public boolean isEnableNdk() {
        return enableNdk;
    }

    public void setAttachAnrThreadDump(boolean value) {
        attachAnrThreadDump = value;
    }

    public boolean isAttachAnrThreadDump() {
        return attachAnrThreadDump;
    }

    public void setEnableAppLifecycleBreadcrumbs(boolean value) {
        enableAppLifecycleBreadcrumbs = value;
    }

    public boolean isEnableAppLifecycleBreadcrumbs() {
        return enableAppLifecycleBreadcrumbs;
    }
}
