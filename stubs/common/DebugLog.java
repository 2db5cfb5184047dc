// Stand-in for the printer SDK's debug logger (a device SDK that can't be had): logcat.
package common;

import android.util.Log;

public class DebugLog {
    public static void log(String message) {
        Log.d("PrinterSDK", message);
    }

    public static void log(String tag, String message) {
        Log.d("PrinterSDK", tag + " " + message);
    }

    public static void print(String message) {
        log(message);
    }
}
