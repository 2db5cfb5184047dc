/*
 * Thin wrappers over a Window's status bar, reached through one shared instance that keeps no
 * state of its own. They set the bar colour, toggle the light-status-bar flag for dark icons on
 * API 23 and up, and hand edge-to-edge layout to WindowCompat.
 */
package ui;

import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Colours the status bar, picks dark or light icons on it, and lets content under the bars. The
 * code also names it systembar.SystemBarHelper.
 */
public class SystemBarsUtil {
    public static final SystemBarsUtil INSTANCE = new SystemBarsUtil();

    public static SystemBarsUtil getInstance() {
        return INSTANCE;
    }

    public void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public void setStatusBarDarkFont(Window window, boolean dark) {
        View decor = window.getDecorView();
        // Starts from the decor view's current flags, so bits other than the light-status-bar flag
        // stay as they were.
        int flags = decor.getSystemUiVisibility();
        // Below API 23 the flag does not exist, so the flags are written back unchanged and the
        // call has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
