// Stand-in for the printer SDK's main-thread helper (a device SDK that can't be had).
package common;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
