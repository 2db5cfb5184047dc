// Stand-in for Alibaba EMAS push's MiPushRegister (not served): a vendor channel registers only on that
// vendor's phones; here it only notes whether this device is one.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.os.Build;

public class MiPushRegister {
    public static boolean registered = false;

    public static void register(Context context, String appId, String appKey) {
        registered = Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }
}
