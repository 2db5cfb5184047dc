// Stand-in for JPush's JPushInterface (not served), a push service: nothing registers with
// JiGuang here, so init and the debug switch do nothing and the registration ID stays empty, as
// the SDK's is before registration.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
