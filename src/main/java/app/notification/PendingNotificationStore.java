/*
 * Keeps at most one pending notification, stored as JSON text under a single key in app-private
 * shared preferences. Saving overwrites the previous entry, and loading leaves it in place until
 * clearPending is called.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import cc.dormerex.lib_webview.JsonParams;

import org.json.JSONException;

public abstract class PendingNotificationStore {

    /**
     * The application context gives every caller the same preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("emas_pending_notification", Context.MODE_PRIVATE);
    }

    public static void savePending(Context context, JsonParams notification, String source) {
        if (context == null || notification == null) return;
        SharedPreferences prefs = getPrefs(context);
        // apply writes asynchronously; a null context or notification is ignored.
        prefs.edit().putString("open_notification", notification.toString()).apply();
    }

    public static JsonParams loadPending(Context context, String source) {
        if (context == null) return null;
        SharedPreferences prefs = getPrefs(context);
        String raw = prefs.getString("open_notification", null);
        if (raw == null) return null;
        try {
            JsonParams result = new JsonParams(raw);
            return result;
        } catch (JSONException e) {
            // Text that no longer parses is removed, so later loads return null instead of failing
            // again.
            clearPending(context, source + ".parseFailed");
            return null;
        }
    }

    public static void clearPending(Context context, String source) {
        if (context == null) return;
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().remove("open_notification").apply();
    }

}
