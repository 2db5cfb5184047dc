/*
 * Webview plugin "Location" over one AMapGeolocation made at load. getCurrentPosition and
 * watchPosition both go through withPermission. It runs the named @PermissionCallback at once when
 * coarse location is held, or after a prompt for the "location" alias. Both callbacks check the
 * permission again through granted before using the engine. answerTo binds fixes and failures to
 * the asking call, and positionOf shapes each fix.
 */
package cc.dormerex.lib_location;

import android.Manifest;

import com.amap.api.location.AMapLocation;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

/**
 * Positions from AMapGeolocation in the shape of @capacitor/geolocation: getCurrentPosition
 * answers the last known position when it is at most maximumAge ms old, else a single fix;
 * watchPosition answers its own call again with every fix until clearWatch {id} names that call.
 * Either asks for location permission first when it is not held.
 */
@CapacitorPlugin(
    name = "Location",
    permissions = {
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "coarseLocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION})
    }
)
@Keep
public class LocationCapPlugin extends Plugin {
    // One engine per plugin, shared by single fixes and the watch.
    public AMapGeolocation geolocation;
    // Only one watch is remembered; a later watchPosition overwrites this reference.
    public PluginCall watchCall;

    @Override
    public void load() {
        geolocation = new AMapGeolocation(getContext());
    }

    @Override
    public void handleOnDestroy() {
        // Stops any running updates when the plugin is torn down.
        geolocation.clearLocationUpdates();
    }

    @Keep
    @PluginMethod()
    public void checkPermissions(PluginCall call) {
        // Both aliases are reported, whichever one was asked for.
        call.successWithData(new JsonParams()
                .putString("location", getPermissionState("location").toString())
                .putString("coarseLocation", getPermissionState("coarseLocation").toString()));
    }

    @Keep
    @PluginMethod()
    public void requestPermissions(PluginCall call) {
        // After the prompt, checkPermissions runs as the callback and answers the new states.
        requestPermissionForAlias("location", call, "checkPermissions");
    }

    @Keep
    @PluginMethod()
    public void isLocationEnabled(PluginCall call) {
        call.successWithData(new JsonParams().put("value", geolocation.isLocationEnabled()));
    }

    @Keep
    @PluginMethod()
    public void getCurrentPosition(PluginCall call) {
        withPermission(call, "completeCurrentPosition");
    }

    @Keep
    @PluginMethod(returnType = "callback")
    public void watchPosition(PluginCall call) {
        withPermission(call, "completeWatchPosition");
    }

    @Keep
    @PluginMethod()
    public void clearWatch(PluginCall call) {
        // The id is the callback id of the watchPosition call.
        String id = call.getString("id");
        if (id == null) {
            call.sendError("Watch call id must be provided");
            return;
        }
        // An id that matches no watch still answers success, so clearWatch can be repeated.
        if (watchCall != null && id.equals(watchCall.getCallbackId())) {
            geolocation.clearLocationUpdates();
            watchCall = null;
        }
        call.success();
    }

    @PermissionCallback
    public void completeCurrentPosition(PluginCall call) {
        if (!granted(call)) return;
        // maximumAge defaults to 0 when the page gives none.
        AMapLocation last = geolocation.getLastLocation(call.getInteger("maximumAge", 0));
        if (last != null) {
            call.successWithData(positionOf(last));
            return;
        }
        // Only when no recent enough fix exists is a new single fix requested.
        geolocation.requestSingleLocation(call.getBoolean("enableHighAccuracy", false), answerTo(call));
    }

    @PermissionCallback
    public void completeWatchPosition(PluginCall call) {
        if (!granted(call)) return;
        watchCall = call;
        // The interval defaults to 10000 ms, and high accuracy is off unless asked for.
        geolocation.startLocationUpdates(call.getBoolean("enableHighAccuracy", false),
                call.getInteger("interval", 10000), answerTo(call));
    }

    public final void withPermission(PluginCall call, String callbackName) {
        // Coarse is enough to go on, even though the prompt below asks for the fine and coarse
        // pair.
        if (getPermissionState("coarseLocation") == PermissionState.GRANTED) {
            // No prompt is needed, so the callback runs at once with the same call.
            invokeCallback(callbackName, call, null);
        } else {
            requestPermissionForAlias("location", call, callbackName);
        }
    }

    public final boolean granted(PluginCall call) {
        // The same coarse test as withPermission, applied after the prompt, so refusing the prompt
        // answers this error.
        if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
            call.sendError("Location permission was denied");
            return false;
        }
        return true;
    }

    // The callback holds the call, so a watch answers that same call again with every fix.
    public static AMapGeolocation.LocationCallback answerTo(PluginCall call) {
        return new AMapGeolocation.LocationCallback() {
            @Override
            public void onSuccess(AMapLocation location) {
                call.successWithData(positionOf(location));
            }

            @Override
            public void onFailure(String errorMessage) {
                call.sendError(errorMessage);
            }
        };
    }

    // heading comes from the bearing, and timestamp is AMapLocation.getTime in milliseconds.
    public static JsonParams positionOf(AMapLocation location) {
        JsonParams coords = new JsonParams()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing());
        return new JsonParams().put("timestamp", location.getTime()).put("coords", coords);
    }
}
