// Stand-in for the Alipay SDK's internal logger under its renamed name (not served; a = log an
// exception): logs to logcat.
package com.alipay.sdk.m.y;

import android.util.Log;

public class g_2 {

    public static void a(Throwable throwable) {
        Log.e("AlipaySdk", "", throwable);
    }
}
