/*
 * Reads and writes update and app settings through PrefsUtil under fixed keys, pairing each getter
 * with a setter on the same key. Getters cast the stored value, so each key must keep the type its
 * setter writes.
 */
package app.update;

import android.content.Context;

import util.PrefsUtil;

public abstract class UpdatePrefs {
    public static long getIgnoreUntil(Context c) {
        // Defaults to 0 when nothing is stored, so any positive remote versionCode is above the
        // ignore threshold.
        return (Long) PrefsUtil.get(c, "PREFS_KEY_IGNORE_UNTIL", 0L);
    }
    public static WebViewKernel getKernelType(Context context) {
        String savedKernel = (String) PrefsUtil.get(context, "KERNEL_KEY", WebViewKernel.UNKNOWN.name());
        // Stored by enum name and restored with valueOf. A stored string that is not a
        // WebViewKernel constant throws IllegalArgumentException, and nothing stored gives
        // UNKNOWN.
        return WebViewKernel.valueOf(savedKernel);
    }
    public static String getServerAddress(Context context) {
        // Returns an empty String when no value was stored.
        return (String) PrefsUtil.get(context, "350ABE", "");
    }
    public static Boolean getPrivacyLocation(Context context) {
        return (Boolean) PrefsUtil.get(context, "PRIVACY_LOCATION_KEY", false);
    }
    public static void setIgnoreUntil(Context c, long versionCode) {
        PrefsUtil.put(c, "PREFS_KEY_IGNORE_UNTIL", versionCode);
    }
    public static void setPrivacyLocation(Context context, Boolean value) {
        PrefsUtil.put(context, "PRIVACY_LOCATION_KEY", value);
    }
    public static void setKernelType(Context context, WebViewKernel kernel) {
        PrefsUtil.put(context, "KERNEL_KEY", kernel.name());
    }
    public static void setServerAddress(Context context, String value) {
        PrefsUtil.put(context, "350ABE", value);
    }
}
