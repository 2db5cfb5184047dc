/*
 * Base class for native plugins that the page can reach. It keeps the calls a page leaves open
 * through addListener and answers them from notifyListeners. It runs permission requests and
 * activity launches through the activity result registry, then calls a named method of the
 * subclass by reflection. The listener and retained-event maps are guarded by the instance's lock,
 * because plugin methods run on the host's task thread while events may come from any thread.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;

/**
 * Base of every plugin. The host creates it, sets bridge and calls load. A page listens to a
 * plugin's events through the built-in addListener method; each event answers that call again.
 */
public class Plugin {
    /**
     * Set by PluginEntry before load; until then getActivity and getContext fail with a null
     * pointer.
     */
    public WebViewHost bridge;
    /**
     * Maps an event name to the addListener calls that stay open; each is answered once per event,
     * and the host clears them all when a page starts.
     */
    public final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    /**
     * Events sent while nobody listened, with retainUntilConsumed set; the first listener gets them.
     */
    public final Map<String, List<JsonParams>> retainedEvents = new HashMap<>();
    /**
     * Aliases asked for at least once, which is how getPermissionState tells DENIED from PROMPT;
     * they are held only in memory, so a new instance starts at PROMPT again.
     */
    public final Set<String> requestedAliases = new HashSet<>();
    /**
     * Shared by all plugins to make each registry key unique; it is only incremented on the main
     * thread, inside launch.
     */
    public static int requestCount = 0;

    public WebViewHost getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public void load() {
    }

    public void handleOnStart() {
    }

    public void handleOnResume() {
    }

    public void handleOnPause() {
    }

    public void handleOnStop() {
    }

    public void handleOnDestroy() {
    }

    /**
     * True keeps the WebView from loading the URL, false lets it load, null leaves it to other
     * plugins.
     */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    @PluginMethod(returnType = "callback")
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.sendError("eventName is required");
            return;
        }
        List<JsonParams> retained;
        synchronized (this) {
            // Adding the listener and taking the retained events under one lock means an event
            // sent in between is either retained or delivered, never lost.
            eventListeners.computeIfAbsent(eventName, key -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            // Replayed outside the lock, in the order they were sent, and only to this first
            // listener.
            for (JsonParams data : retained) {
                call.successWithData(data);
            }
        }
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (this) {
            eventListeners.clear();
        }
        call.success();
    }

    public void notifyListeners(String eventName, JsonParams data) {
        notifyListeners(eventName, data, false);
    }

    public void notifyListeners(String eventName, JsonParams data, boolean retainUntilConsumed) {
        List<PluginCall> listeners;
        synchronized (this) {
            // The list is copied so that answering happens outside the lock and addListener is
            // never blocked while answers go out.
            listeners = eventListeners.containsKey(eventName) ? new ArrayList<>(eventListeners.get(eventName)) : new ArrayList<>();
            // Events are kept only when nobody listens: two events sent before addListener are
            // both delivered to it, in order.
            if (listeners.isEmpty() && retainUntilConsumed) {
                retainedEvents.computeIfAbsent(eventName, key -> new ArrayList<>()).add(data);
            }
        }
        for (PluginCall listener : listeners) {
            listener.successWithData(data);
        }
    }

    public synchronized boolean hasListeners(String eventName) {
        return eventListeners.containsKey(eventName) && !eventListeners.get(eventName).isEmpty();
    }

    public String[] permissionsOf(String alias) {
        // Reads the permission list from the class's plugin annotation; an unknown alias or a
        // missing annotation gives an empty array, which getPermissionState reports as GRANTED.
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        return new String[0];
    }

    /**
     * GRANTED when every permission of the alias is held, DENIED once a request for it was
     * refused, PROMPT before that.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            // The first missing permission decides, so one refusal among several turns the whole
            // alias to DENIED or PROMPT.
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return requestedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks for the alias's permissions, then calls the plugin's method callbackName(PluginCall).
     */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        // Recorded before the request, so that a refusal reads as DENIED afterwards.
        requestedAliases.add(alias);
        // The grant map is ignored; the callback gets only the call and reads the outcome through
        // getPermissionState.
        launch(new ActivityResultContracts.RequestMultiplePermissions(), permissionsOf(alias),
                result -> invokeCallback(callbackName, call, null));
    }

    /**
     * Starts the activity, then calls the plugin's method callbackName(PluginCall, ActivityResult).
     */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        launch(new ActivityResultContracts.StartActivityForResult(), intent,
                result -> invokeCallback(callbackName, call, result));
    }

    public final <I, O> void launch(ActivityResultContract<I, O> contract, I input, ResultCallback<O> callback) {
        bridge.executeOnMainThread(() -> {
            // A one-element array lets the result lambda reach the launcher, which is assigned
            // only after the lambda is created.
            ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
            // The registry form without a lifecycle owner may register at any time; once the
            // result arrives the key is unregistered, so registrations don't pile up.
            launcher[0] = getActivity().getActivityResultRegistry().register("plugin_request_" + (++requestCount), contract, result -> {
                launcher[0].unregister();
                callback.onResult(result);
            });
            launcher[0].launch(input);
        });
    }

    public final void invokeCallback(String callbackName, PluginCall call, Object result) {
        try {
            // Searches only the methods the plugin's own class declares, not inherited ones; the
            // first method with the name is used whatever its parameters.
            for (Method method : getClass().getDeclaredMethods()) {
                if (method.getName().equals(callbackName)) {
                    method.setAccessible(true);
                    // One parameter gets the call alone and any other count gets the call and the
                    // result, so a mismatched signature fails inside invoke and is reported
                    // through the catch.
                    if (method.getParameterCount() == 1) {
                        method.invoke(this, call);
                    } else {
                        method.invoke(this, call, result);
                    }
                    return;
                }
            }
            call.sendError("No callback method " + callbackName);
        } catch (Exception e) {
            call.sendErrorWithException("Callback " + callbackName + " failed", e);
        }
    }

    public interface ResultCallback<O> {
        void onResult(O result);
    }
}
