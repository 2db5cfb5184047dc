/*
 * Reads and writes an Activity's per-window screen brightness through its window layout
 * attributes.
 */
package app.window;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Brightness
 */


public abstract class WindowBrightness {

    public static float getScreenBrightness(Activity window) {
        return window.getWindow().getAttributes().screenBrightness;
    }

    public static void setScreenBrightness(Activity window, float brightness) {
        Window window1 = window.getWindow();
        WindowManager.LayoutParams params = window1.getAttributes();
        params.screenBrightness = brightness;
        // Changing the attributes object alone has no effect until it is reapplied to the window.
        window1.setAttributes(params);
    }

    public static void setScreenBrightnessOnUiThread(Activity window, float brightness) {
        // Posts the change to the UI thread so callers on other threads can use it.
        window.runOnUiThread(() -> setScreenBrightness(window, brightness));
    }
}
