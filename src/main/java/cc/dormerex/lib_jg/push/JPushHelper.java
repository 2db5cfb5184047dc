/*
 * Wraps the JPush client in two static calls: one initialises it for the whole application with
 * debug mode off, the other reads the device's registration ID.
 */
package cc.dormerex.lib_jg.push;

import android.app.Activity;
import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class JPushHelper {

    public static void initApplication(Application application) {
        JPushInterface.init(application);
        JPushInterface.setDebugMode(false);
    }

    public static String getJPushID(Activity activity) {
        return JPushInterface.getRegistrationID(activity);
    }

}
