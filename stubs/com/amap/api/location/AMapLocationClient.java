// Stand-in for AMap's location client (the SDK is not served): holds the privacy statements the
// app makes before any location use.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    public static boolean privacyShown = false;
    public static boolean privacyContained = false;
    public static boolean privacyAgreed = false;

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown;
        privacyContained = contained;
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }
}
