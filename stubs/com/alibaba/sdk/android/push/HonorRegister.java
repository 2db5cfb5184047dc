// Stand-in for Alibaba EMAS push's HonorRegister (not served): a vendor channel registers only on that
// vendor's phones; here it only notes whether this device is one.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.os.Build;

public class HonorRegister {
    public static boolean registered = false;

    public static void register(Context context) {
        registered = Build.MANUFACTURER.equalsIgnoreCase("honor");
    }
}
