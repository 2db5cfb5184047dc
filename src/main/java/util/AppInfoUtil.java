/*
 * Reads this app's own package info from the PackageManager and turns any failure into a fallback:
 * -1 for the version code and an empty string for the name.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfoUtil {

    /**
     * The installed version code, or -1 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Flags 0 asks for basic package info only; this method throws, and only the two getters above
     * catch the failure.
     */
    public static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
