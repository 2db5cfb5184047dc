// Stand-in for Umeng's UMConfigure (analytics, not served): init takes the app key and channel
// and makes the UMID, kept in preferences; nothing is sent anywhere.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.UUID;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static boolean logEnabled = false;
    public static String appKey;
    public static String channel;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * deviceType and pushSecret are ignored in this stub, whereas Umeng's init uses them.
     */
    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
        if (getUMIDString(context) == null) {
            prefs(context).edit().putString("umid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    /** Null until init has run once on this install. */
    public static String getUMIDString(Context context) {
        return prefs(context).getString("umid", null);
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_standin", Context.MODE_PRIVATE);
    }
}
