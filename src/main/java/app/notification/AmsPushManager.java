/*
 * Routes push events from the app's push handling to whichever EMASPushCapPlugin last called init,
 * which is kept in static fields along with the application context. Messages and notifications go
 * straight to that plugin and are lost when none is set. A tap is first written to
 * PendingNotificationStore, then MainActivity is brought forward, and the stored tap is handed
 * over only if the plugin has a notificationOpened listener. Otherwise it waits in the store until
 * onResume or the listener's addition calls deliverPending.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.lib.EMASPushCapPlugin;

/**
 * Hands push messages, notifications and notification taps to the EMASPush plugin's listeners.
 * A tap is stored first (PendingNotificationStore), so one that comes before the page listens
 * reaches it when the listener is added or the app resumes.
 */
public class AmsPushManager {
    public static final String EVENT_MESSAGE = "messageReceived";
    public static final String EVENT_NOTIFICATION = "notificationReceived";
    public static final String EVENT_OPENED = "notificationOpened";

    public static JsonParams lastNotification;
    public static EMASPushCapPlugin plugin;
    public static Context appContext;

    public final EMASPushCapPlugin owner;

    public AmsPushManager(EMASPushCapPlugin owner) {
        this.owner = owner;
    }

    /**
     * init must run before any tap can be handled, since handleNotificationClick returns without
     * storing anything while appContext is null.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        plugin = owner;
    }

    public void onResume(Context context) {
        deliverPending(context);
    }

    public void onListenerAdded(Context context, String eventName) {
        if (EVENT_OPENED.equals(eventName)) {
            deliverPending(context);
        }
    }

    /**
     * Clears the plugin only when it is the one being released, so releasing an older plugin
     * leaves a newer one set by init in place.
     */
    public static void release(EMASPushCapPlugin released) {
        if (plugin == released) {
            plugin = null;
        }
    }

    public static void handleMessage(JsonParams data) {
        notifyPlugin(EVENT_MESSAGE, data);
    }

    public static void handleNotification(JsonParams data) {
        notifyPlugin(EVENT_NOTIFICATION, data);
    }

    public static void handleNotificationClick(JsonParams payload) {
        Context context = appContext;
        if (context == null || payload == null) return;
        recordOpen(context, payload, "AmsPushManager.handleNotificationClick");
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP with
        // SINGLE_TOP brings an existing MainActivity forward instead of stacking another.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainIntent);
        reportOpen(context, payload, "AmsPushManager.handleNotificationClick");
    }

    public static void recordOpen(Context context, JsonParams payload, String source) {
        PendingNotificationStore.savePending(context, payload, source);
    }

    /**
     * Delivers whatever the store holds rather than payload itself, so the tap saved just before
     * is the one sent.
     */
    public static void reportOpen(Context context, JsonParams payload, String source) {
        deliverPending(context);
    }

    private static void deliverPending(Context context) {
        EMASPushCapPlugin current = plugin;
        if (current == null || !current.hasListeners(EVENT_OPENED)) return;
        JsonParams pending = PendingNotificationStore.loadPending(context, "AmsPushManager.deliverPending");
        if (pending == null) return;
        // The store is cleared before listeners are called, so a later onResume or listener
        // addition does not send the same tap again.
        PendingNotificationStore.clearPending(context, "AmsPushManager.deliverPending");
        current.notifyListenersPublic(EVENT_OPENED, pending, false);
    }

    private static void notifyPlugin(String eventName, JsonParams data) {
        EMASPushCapPlugin current = plugin;
        if (current != null) {
            current.notifyListenersPublic(eventName, data);
        }
    }
}
