/*
 * Classifies the device's active network as one of four string codes held in the nested class: no
 * network (also used for a null context), mobile, Wi-Fi, or Wi-Fi while a SIM is present,
 * CHANGE_NETWORK_STATE is granted and mobile data is on.
 */
package com.alipay.sdk.m.y;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public class j_2 {

    public static class a_2 {
        // no active network
        public static String a = "0";
        // mobile network
        public static String b = "1";
        // wifi
        public static String c = "2";
        // wifi while mobile data is also enabled
        public static String d = "3";
    }

    public static String a(Context context) {
        String networkType = a_2.a;
        if (context == null) {
            return networkType;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return networkType;
        }

        // Active network types other than mobile and Wi-Fi are not matched, so they return "0",
        // the same code as no network.
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkType = a_2.b;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = a_2.c;
            // Any failure in the SIM, permission or data-enabled checks goes to g_2.a and leaves
            // the result at "2".
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean hasSim = telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
                boolean hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
                // Mobile-data state is read by reflectively calling getMobileDataEnabled on the
                // ConnectivityManager.
                Method dataEnableMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                dataEnableMethod.setAccessible(true);
                boolean dataEnable = (Boolean) dataEnableMethod.invoke(connectivityManager);
                // All three conditions must hold to upgrade "2" to "3".
                if (hasSim && hasPermission && dataEnable) {
                    networkType = a_2.d;
                }
            } catch (Throwable e) {
                g_2.a(e);
            }
        }

        return networkType;
    }
}
