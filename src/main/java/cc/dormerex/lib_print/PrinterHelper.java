/*
 * Finds the Application through PrinterManager: the first activity key of printersByActivity gives
 * it. All of an app's activities return the same Application, so any key serves, and the result is
 * null while the map is empty.
 */
package cc.dormerex.lib_print;

import android.app.Application;

import androidx.activity.ComponentActivity;

/**
 * The application the older printer stack works in: that of an activity the printer library is
 * attached to (PrinterManager.attach), or null while none is.
 */
public class PrinterHelper {

    public static Application getApplication() {
        // The loop returns on its first element; it is a way to take any one key.
        for (ComponentActivity activity : PrinterManager.getInstance().printersByActivity.keySet()) {
            return activity.getApplication();
        }
        return null;
    }
}
