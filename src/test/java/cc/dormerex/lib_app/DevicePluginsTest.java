/*
 * Drives the page plugins for screen brightness, clipboard, vibration, soft keyboard, Wi-Fi and
 * contacts through a started MainActivity. Each test checks both the JSON answer the page gets and
 * the Robolectric shadow of the matching system service. Page.call is used where the answer is
 * read at once. Page.send with a later Page.answer is used where a permission prompt or a listener
 * registration comes between the call and its answer. Permissions are granted on the shadow
 * application, either before the screen starts or by answering the prompt through the activity's
 * own callback.
 */
package cc.dormerex.lib_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWifiInfo;

import cc.dormerex.lib_app.haptics.arguments.HapticsImpactType;
import cc.dormerex.lib_app.haptics.arguments.HapticsNotificationType;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

/**
 * Bright, Clipboard, Haptics, Keyboard, Wifi and Contacts through MainActivity and page calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class DevicePluginsTest {

    /**
     * SCRIPTS is static and so outlives each test; clearing it here keeps answers left by an
     * earlier test from being read as this test's.
     */
    @Before
    public void reset() {
        ScriptRecorder.SCRIPTS.clear();
    }

    /**
     * Grants on the shadow application, so later permission checks see these as held; used both
     * before a screen starts and from answerPrompt.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Answers the permission prompt a plugin opened, as the user would.
     */
    private static void answerPrompt(MainActivity main, boolean allow) throws Exception {
        // Polls up to 500 rounds, each running the main looper and sleeping 10 ms, because the
        // request is recorded only after the call has reached the plugin; the loop stops as soon
        // as one is recorded.
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        // One result per requested permission, all granted or all denied, as a single user choice
        // on the prompt.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On allow the permissions are also granted on the application, so a check made after the
        // callback finds them held too.
        if (allow) {
            grant(request.requestedPermissions);
        }
        // Passes the request code the plugin asked with, so the result is matched to that request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void brightnessIsSetOnTheWindowAndReadBack() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // A fresh window has screenBrightness -1, the platform's value for no override, and
        // getBrightness reports it unchanged.
        assertEquals(-1, Page.call(main, "Bright", "getBrightness", "{}").getJSONObject("data").getDouble("brightness"), 0);
        assertTrue(Page.call(main, "Bright", "setBrightness", "{\"brightness\":0.3}").getBoolean("success"));
        // The set value shows both on the window's layout attributes and in getBrightness.
        assertEquals(0.3f, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(0.3, Page.call(main, "Bright", "getBrightness", "{}").getJSONObject("data").getDouble("brightness"), 0);

        // -1 gives the window back to the system brightness.
        assertTrue(Page.call(main, "Bright", "setBrightness", "{\"brightness\":-1}").getBoolean("success"));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void brightnessOutOfRangeOrMissingIsRefused() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // 1.5 is refused with a message and leaves the window untouched.
        JSONObject over = Page.call(main, "Bright", "setBrightness", "{\"brightness\":1.5}");
        assertFalse(over.getBoolean("success"));
        assertEquals("请传入正确的亮度", over.getString("message"));
        // The string "1" is refused as well, so the value must be a JSON number; after both
        // refusals the window is still at -1.
        assertFalse(Page.call(main, "Bright", "setBrightness", "{\"brightness\":\"1\"}").getBoolean("success"));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void clipboardWriteThenRead() throws Exception {
        MainActivity main = StartTest.startMain(null);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Before any write the clipboard holds no clip, and read answers failure with a message
        // rather than an empty value.
        JSONObject empty = Page.call(main, "Clipboard", "read", "{}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("剪贴板为空", empty.getString("message"));

        assertTrue(Page.call(main, "Clipboard", "write", "{\"string\":\"货号 A-102\"}").getBoolean("success"));
        // The text goes to the system clipboard as the first item of the primary clip.
        assertEquals("货号 A-102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject read = Page.call(main, "Clipboard", "read", "{}").getJSONObject("data");
        assertEquals("货号 A-102", read.getString("value"));
        // Read answers the text under value, with the type text/plain.
        assertEquals("text/plain", read.getString("type"));

        // A write without the string key fails and leaves the earlier clip in place.
        JSONObject nothing = Page.call(main, "Clipboard", "write", "{}");
        assertFalse(nothing.getBoolean("success"));
        assertEquals("货号 A-102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eachVibrationTypePlaysItsPattern() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Each style is sent as its enum constant's text and must leave exactly that constant's
        // timing array as the vibrator's last pattern; notification types below are checked the
        // same way.
        for (HapticsImpactType type : HapticsImpactType.values()) {
            assertTrue(Page.call(main, "Haptics", "impact", "{\"style\":\"" + type + "\"}").getBoolean("success"));
            assertArrayEquals(type.getTimings(), shadowOf(vibrator).getPattern());
        }
        for (HapticsNotificationType type : HapticsNotificationType.values()) {
            assertTrue(Page.call(main, "Haptics", "notification", "{\"type\":\"" + type + "\"}").getBoolean("success"));
            assertArrayEquals(type.getTimings(), shadowOf(vibrator).getPattern());
        }
        // vibrate with a duration plays a single length in milliseconds rather than a pattern.
        assertTrue(Page.call(main, "Haptics", "vibrate", "{\"duration\":120}").getBoolean("success"));
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hapticsDefaultsAndUnknownStyle() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // With no argument impact plays HEAVY, notification plays SUCCESS and vibrate lasts 300
        // ms.
        Page.call(main, "Haptics", "impact", "{}");
        assertArrayEquals(HapticsImpactType.HEAVY.getTimings(), shadowOf(vibrator).getPattern());
        Page.call(main, "Haptics", "notification", "{}");
        assertArrayEquals(HapticsNotificationType.SUCCESS.getTimings(), shadowOf(vibrator).getPattern());
        Page.call(main, "Haptics", "vibrate", "{}");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // Lowercase heavy is refused though HEAVY is the default, so the style must match exactly;
        // the last one-shot length is still 300 afterwards.
        JSONObject unknown = Page.call(main, "Haptics", "impact", "{\"style\":\"heavy\"}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("不支持的振动类型", unknown.getString("message"));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * Plays the soft keyboard leaving the windows visibleHeight px: Robolectric gives a window's
     * visible frame as the display's size.
     */
    private static void windowsShow(int visibleHeight) {
        // Changing the display height changes the visible frame of every window; dispatching
        // global layout on each root view delivers the resize to layout listeners, and 200 ms of
        // main-looper time runs any delayed step.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            window.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String listen(MainActivity main, String event) throws Exception {
        // addListener answers each later event under this callback id, so the id is kept to read
        // the events.
        String callbackId = Page.send(main, "Keyboard", "addListener", "{\"eventName\":\"" + event + "\"}");
        Plugin plugin = main.getBridge().getPlugin("Keyboard").getInstance();
        // Registration lands after send returns, and an event fired before hasListeners is true
        // would have no listener; this waits with no limit.
        while (!plugin.hasListeners(event)) {
            Thread.sleep(5);
        }
        return callbackId;
    }

    @Test
    public void keyboardHeightChangeSendsShowAndHideEvents() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String willShow = listen(main, "keyboardWillShow");
        String didShow = listen(main, "keyboardDidShow");
        String willHide = listen(main, "keyboardWillHide");
        String didHide = listen(main, "keyboardDidHide");

        // Worked case: showing screen - 300 leaves 300 px hidden, reported as keyboardHeight 300
        // to both show events; restoring the full height reports 0 to both hide events.
        int screen = ShadowDisplay.getDefaultDisplay().getHeight();
        windowsShow(screen - 300);
        assertEquals(300, Page.answer(willShow).getJSONObject("data").getInt("keyboardHeight"));
        assertEquals(300, Page.answer(didShow).getJSONObject("data").getInt("keyboardHeight"));
        windowsShow(screen);
        assertEquals(0, Page.answer(willHide).getJSONObject("data").getInt("keyboardHeight"));
        assertEquals(0, Page.answer(didHide).getJSONObject("data").getInt("keyboardHeight"));
    }

    @Test
    public void theKeyboardWatchWindowClosesWithTheScreen() throws Exception {
        // A first screen is started and finished so windows left by a start are already counted;
        // the second screen then goes through its whole lifecycle and must leave the same number
        // of window views, so any window it added goes away on destroy.
        StartTest.startMain(null).finish();
        int open = WindowManagerGlobal.getInstance().getWindowViews().size();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        assertEquals(open, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    @Test
    public void keyboardShowAndHide() throws Exception {
        MainActivity main = StartTest.startMain(null);
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // show succeeds without a focused view; hide below needs one.
        assertTrue(Page.call(main, "Keyboard", "show", "{}").getBoolean("success"));
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Hiding needs a focused view's window.
        JSONObject noFocus = Page.call(main, "Keyboard", "hide", "{}");
        assertFalse(noFocus.getBoolean("success"));
        assertEquals("没有获得焦点的输入框", noFocus.getString("message"));
        // A field of the page has the focus.
        shadowOf(main).setCurrentFocus(Page.webView(main).getView());
        assertTrue(Page.call(main, "Keyboard", "hide", "{}").getBoolean("success"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void wifiStateAndSsidAfterThePrompt() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Connection info with the SSID and BSSID the answer must repeat is set on the shadow
        // before any call.
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("门店-5G");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);

        // getWifiState reports enabled together with the raw WIFI_STATE_ENABLED code.
        JSONObject state = Page.call(main, "Wifi", "getWifiState", "{}").getJSONObject("data");
        assertTrue(state.getBoolean("enabled"));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, state.getInt("state"));

        // getSSID asks for permissions first, so it is sent without waiting and the prompt is
        // allowed before the answer is read.
        String ssid = Page.send(main, "Wifi", "getSSID", "{}");
        answerPrompt(main, true);
        JSONObject data = Page.answer(ssid).getJSONObject("data");
        assertEquals("门店-5G", data.getString("ssid"));
        assertEquals("02:00:00:00:00:01", data.getString("bssid"));
    }

    @Test
    public void wifiSsidWhenNotConnected() throws Exception {
        // All four permissions are granted before start, so getSSID answers without a prompt; no
        // connection info is set, so it fails with the not-connected message.
        grant(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = StartTest.startMain(null);
        JSONObject none = Page.call(main, "Wifi", "getSSID", "{}");
        assertFalse(none.getBoolean("success"));
        assertEquals("未连接WLAN", none.getString("message"));
    }

    /**
     * The contacts provider, holding one row per phone number.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every instance of the provider; a test fills it before registering the
         * provider, each array in COLUMNS order: contact id, display name, number.
         */
        static final List<Object[]> ROWS = new ArrayList<>();
        static final String[] COLUMNS = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every row whatever the selection and sort order; each projected column is
            // found by its position in COLUMNS, so values follow the projection's order, and a
            // projected name not in COLUMNS gives index -1 and throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider ready; the write methods below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithTheirNumbers() throws Exception {
        // Three phone rows for two contacts with ids 7, 9, 7; the answer folds them by contact id
        // in first-seen order, giving 2 contacts, id 7 holding its numbers in row order.
        Contacts.ROWS.clear();
        Contacts.ROWS.add(new Object[]{7L, "王小二", "13800000001"});
        Contacts.ROWS.add(new Object[]{9L, "李老板", "13900000002"});
        Contacts.ROWS.add(new Object[]{7L, "王小二", "0571-8888888"});
        // Registered under the contacts authority so queries for contacts reach this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.READ_CONTACTS);
        MainActivity main = StartTest.startMain(null);

        JSONArray contacts = Page.call(main, "Contacts", "getContacts", "{}").getJSONObject("data").getJSONArray("contacts");
        assertEquals(2, contacts.length());
        assertEquals(7, contacts.getJSONObject(0).getLong("contactId"));
        assertEquals("王小二", contacts.getJSONObject(0).getString("name"));
        assertEquals("[\"13800000001\",\"0571-8888888\"]", contacts.getJSONObject(0).getJSONArray("phones").toString());
        assertEquals("李老板", contacts.getJSONObject(1).getString("name"));
        assertEquals("[\"13900000002\"]", contacts.getJSONObject(1).getJSONArray("phones").toString());
    }

    @Test
    public void contactsRefusedWithoutThePermission() throws Exception {
        // Without READ_CONTACTS the call prompts; denying it gives a failure answer with a
        // message.
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Contacts", "getContacts", "{}");
        answerPrompt(main, false);
        JSONObject refused = Page.answer(call);
        assertFalse(refused.getBoolean("success"));
        assertEquals("缺少读取通讯录权限", refused.getString("message"));
    }
}
