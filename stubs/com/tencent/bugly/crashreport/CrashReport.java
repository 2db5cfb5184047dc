// Stand-in for Bugly's crash reporter (crash reporting is not rebuilt): the device id it gives is
// one random id kept in the app's preferences; caught exceptions go to logcat.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class CrashReport {

    public static synchronized String getDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("crashreport", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w("CrashReport", "caught", throwable);
    }
}
