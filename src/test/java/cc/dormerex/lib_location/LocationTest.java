/*
 * Tests the Location plugin against Robolectric's shadow LocationManager, feeding fixes with
 * simulateLocation and reading answers both as direct call results and as scripts the app posts
 * back to the page. One-off requests use Page.call, or Page.send followed by Page.answer. Watches
 * answer many times under one callback id, so answers collects every recorded script for that id.
 * A listener may register only after the call returns, so tests poll with awaitListening until the
 * expected count exists before sending a fix; a fix sent earlier would reach no one. Permissions
 * are granted in each test through the shadow application, except where a denial is tested.
 */
package cc.dormerex.lib_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.lib_webview.WebViewHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class LocationTest {
    MainActivity main;
    /**
     * The shadow of the same LocationManager service the app uses, so fixes simulated here reach
     * the app's listeners.
     */
    ShadowLocationManager locations;

    @Before
    public void start() {
        ScriptRecorder.SCRIPTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        main = StartTest.startMain(null);
    }

    void grant() {
        // Grants both fine and coarse location so the plugin does not ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // The elapsed-realtime stamp is always now, and only setTime varies between fixes, which
        // is how tests make a fix look 60 s old.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Every answer the app sent for callbackId so far.
     */
    static List<JSONObject> answers(String callbackId) throws Exception {
        // Idles the main looper first, so scripts posted to it are recorded before the list is
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        List<JSONObject> answers = new ArrayList<>();
        for (String script : ScriptRecorder.SCRIPTS) {
            if (script.startsWith(prefix)) {
                // A matching script has the form JS_RESULT(quotedId, json); cutting the prefix and
                // the final closing parenthesis leaves the JSON answer.
                answers.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            }
        }
        return answers;
    }

    /**
     * Waits until count listeners (one per client) listen.
     */
    void awaitListening(int count) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all, then asserts the exact count,
        // so too many listeners fail as well as too few.
        for (int i = 0; i < 500 && locations.getLocationUpdateListeners().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void currentPositionThenWatchUntilCleared() throws Exception {
        grant();
        locations.simulateLocation(fix(31.23, 121.47, System.currentTimeMillis()));
        // The simulated fix becomes the last known location, and a maximumAge of 60000 ms lets the
        // call answer from it.
        JSONObject coords = Page.call(main, "Location", "getCurrentPosition", "{\"maximumAge\":60000}").getJSONObject("data").getJSONObject("coords");
        assertEquals(31.23, coords.getDouble("latitude"), 1e-9);
        assertEquals(121.47, coords.getDouble("longitude"), 1e-9);

        String watch = Page.send(main, "Location", "watchPosition", "{\"enableHighAccuracy\":true}");
        // The fix is sent only after the watch's listener exists.
        awaitListening(1);
        locations.simulateLocation(fix(30.5, 120.1, System.currentTimeMillis()));
        List<JSONObject> events = answers(watch);
        assertEquals(1, events.size());
        assertEquals(30.5, events.get(0).getJSONObject("data").getJSONObject("coords").getDouble("latitude"), 1e-9);

        // After clearWatch a further fix adds no answer, so the count stays at 1.
        assertTrue(Page.call(main, "Location", "clearWatch", "{\"id\":\"" + watch + "\"}").getBoolean("success"));
        locations.simulateLocation(fix(29.0, 119.0, System.currentTimeMillis()));
        assertEquals(1, answers(watch).size());
    }

    @Test
    public void twoSingleRequestsAreEachAnsweredOnce() throws Exception {
        grant();
        String first = Page.send(main, "Location", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
        String second = Page.send(main, "Location", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
        // Both requests are made on the bridge's thread before the listener is counted.
        shadowOf(main.getBridge().taskHandler.getLooper()).idle();
        // Both pending requests share a single listener.
        awaitListening(1);
        // The fix is 60 s old by its time, yet with no maximumAge given both requests take it,
        // each exactly once.
        locations.simulateLocation(fix(1, 2, System.currentTimeMillis() - 60000));
        assertEquals(1, answers(first).size());
        assertEquals(1, answers(second).size());
        String third = Page.send(main, "Location", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
        // The third request registers a listener again, so the earlier one was removed once both
        // were answered, and this fix reaches only the third id.
        awaitListening(1);
        locations.simulateLocation(fix(3, 4, System.currentTimeMillis() - 60000));
        assertEquals(3, answers(third).get(0).getJSONObject("data").getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(1, answers(first).size());
    }

    @Test
    public void withoutPermissionItAsksAndADenialAnswersAnError() throws Exception {
        String call = Page.send(main, "Location", "getCurrentPosition", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // The permission request may appear only after the call returns, so the test polls for it,
        // for about 5 s at most.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Answering with two denials, one for each requested permission, makes the pending call
        // fail and leaves the status as denied.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission was denied", Page.answer(call).getString("message"));
        assertEquals("denied", Page.call(main, "Location", "checkPermissions", "{}").getJSONObject("data").getString("location"));
    }

    @Test
    public void aSingleRequestForAStaleFixLeavesTheWatchRunning() throws Exception {
        grant();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String watch = Page.send(main, "Location", "watchPosition", "{\"enableHighAccuracy\":true}");
        awaitListening(1);
        locations.simulateLocation(fix(1, 2, System.currentTimeMillis() - 60000));
        // Too old for maximumAge: a single request, on the network provider alone without high accuracy.
        String single = Page.send(main, "Location", "getCurrentPosition", "{\"maximumAge\":5000}");
        // The last fix is 60 s old, past the 5000 ms maximumAge, so a second listener is added
        // beside the watch's.
        awaitListening(2);
        Location fresh = fix(3, 4, System.currentTimeMillis());
        fresh.setProvider(LocationManager.NETWORK_PROVIDER);
        locations.simulateLocation(fresh);
        // The fresh network fix answers the single request and also reaches the watch as its
        // second answer.
        assertEquals(3, Page.answer(single).getJSONObject("data").getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(2, answers(watch).size());
        // Once the single request is answered, only one network listener remains, and the watch
        // keeps running.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Past the watch's 10 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // This fix arrives after the interval has passed, so the watch answers a third time.
        locations.simulateLocation(fix(5, 6, System.currentTimeMillis()));
        assertEquals(3, answers(watch).size());
    }

    @Test
    public void locationOffAnswersAnErrorAndIsReported() throws Exception {
        grant();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // Before any provider is turned off, location is reported as enabled.
        assertTrue(Page.call(main, "Location", "isLocationEnabled", "{}").getJSONObject("data").getBoolean("value"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both GPS and network disabled, location is reported as off.
        assertFalse(Page.call(main, "Location", "isLocationEnabled", "{}").getJSONObject("data").getBoolean("value"));
        JSONObject failed = Page.call(main, "Location", "getCurrentPosition", "{}");
        assertFalse(failed.getBoolean("success"));
        // The failure message starts with a fixed prefix followed by code 13.
        assertTrue(failed.getString("message").startsWith("定位失败,13"));
    }

    @Test
    public void aNullFixAnswersAFailureAndClearWatchNeedsAnId() throws Exception {
        grant();
        // AMapGeolocation is built directly here, so its listener can be called without going
        // through the bridge.
        AMapGeolocation geolocation = new AMapGeolocation(main);
        List<String> failures = new ArrayList<>();
        geolocation.startLocationUpdates(false, 500, new AMapGeolocation.LocationCallback() {
            @Override
            public void onSuccess(com.amap.api.location.AMapLocation location) {
            }

            @Override
            public void onFailure(String errorMessage) {
                failures.add(errorMessage);
            }
        });
        // A null fix on the continuous listener goes to onFailure, with a message that ends in
        // null.
        geolocation.continuousListener.onLocationChanged(null);
        assertEquals("[连续定位失败,null]", failures.toString());
        // clearWatch with no id answers with an error.
        assertEquals("Watch call id must be provided", Page.call(main, "Location", "clearWatch", "{}").getString("message"));
    }
}
