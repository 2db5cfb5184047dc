/*
 * Exercises the push and login bridges end to end under Robolectric. It covers the EMASPush
 * plugin's device id, push switch, badge, notification permission and clearing, and push
 * broadcasts and taps reaching page listeners, including when the page listens later or the
 * process starts cold. It also covers the JiGuang one-click login's failures and custom-view
 * event, and the DouYin authorize round trip through DouYinEntryActivity. Page.send returns a
 * callback id that Page.answer resolves later, so a test can act between a request and its answer.
 * reset clears recorded scripts and the App init flags so every test starts uninitialized.
 */
package cc.dormerex.secretary.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.umeng.commonsdk.UMConfigure;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;
import cc.dormerex.lib_douyin.dyapi.DouYinEntryActivity;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.global.App;
import app.notification.AmsPushManager;
import deviceid.DeviceIdProvider;
import douyin.DouyinHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class PushLoginTest {
    private Application app;

    @Before
    public void reset() {
        ScriptRecorder.SCRIPTS.clear();
        app = RuntimeEnvironment.getApplication();
        // The SDK start runs once a process; each test has a new Application.
        App.coreInitialized = false;
        App.pushInitialized = false;
        App.umengInitialized = false;
        App.faceInitialized = false;
    }

    private MainActivity startWithPush() {
        MainActivity main = StartTest.startMain(null);
        // Push comes up only after privacy consent. Tests that need push call this; the failure
        // test below does not.
        App.onPrivacyAgreed(main);
        return main;
    }

    private static String response(JSONObject answer) throws Exception {
        // Push status calls answer their state under data.response.
        return answer.getJSONObject("data").getString("response");
    }

    @Test
    public void emasPushAnswersThroughThePushService() throws Exception {
        MainActivity main = startWithPush();
        CloudPushService push = PushServiceFactory.getCloudPushService();
        JSONObject id = Page.call(main, "EMASPush", "getDeviceId", "{}");
        // The bridge's device id must equal the push service's own id, and the app-wide device id
        // must equal the UMID from UMConfigure.
        assertEquals(push.getDeviceId(), id.getJSONObject("data").getString("value"));
        assertEquals(UMConfigure.getUMIDString(app), DeviceIdProvider.getDeviceId());

        // A full round trip of the switch: on, stop gives off, status stays off, start gives on
        // again.
        assertEquals("on", response(Page.call(main, "EMASPush", "checkPushStatus", "{}")));
        assertEquals("off", response(Page.call(main, "EMASPush", "stopPush", "{}")));
        assertEquals("off", response(Page.call(main, "EMASPush", "checkPushStatus", "{}")));
        String start = Page.send(main, "EMASPush", "startPush", "{}");
        assertEquals("on", response(Page.answer(start)));
        // startPush must answer exactly once; a second callback script for the same id would be
        // counted here.
        assertEquals(1, answersTo(start));

        assertTrue(Page.call(main, "EMASPush", "setBadgeNumber", "{\"badgeNumb\":7}").getBoolean("success"));
        // badgeNumb reaches the service unchanged, read back from the object the factory returns.
        assertEquals(7, push.badgeNum);

        // Answers false until POST_NOTIFICATIONS is granted and true on the next call, so the
        // check is made on each call.
        assertFalse(Page.call(main, "EMASPush", "areNotificationEnabled", "{}").getJSONObject("data").getBoolean("isEnabled"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Page.call(main, "EMASPush", "areNotificationEnabled", "{}").getJSONObject("data").getBoolean("isEnabled"));
        assertTrue(Page.call(main, "EMASPush", "getPermissions", "{}").getJSONObject("data").getBoolean("granted"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Clearing is checked by polling the active notifications for up to 100 × 10 ms, about one
        // second.
        Page.send(main, "EMASPush", "clearNotifications", "{}");
        for (int i = 0; i < 100 && manager.getActiveNotifications().length > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, manager.getActiveNotifications().length);
    }

    private static int answersTo(String callbackId) {
        int count = 0;
        for (String script : ScriptRecorder.SCRIPTS) {
            // Matches the quoted id together with the comma after it, so a script for an id that
            // merely starts with this id is not counted.
            if (script.startsWith("window.bridgeCallback_result(" + JSONObject.quote(callbackId) + ", ")) count++;
        }
        return count;
    }

    @Test
    public void pushCallsAnswerTheFailureBeforeRegister() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject status = Page.call(main, "EMASPush", "checkPushStatus", "{}");
        assertFalse(status.getBoolean("success"));
        // Without onPrivacyAgreed the push service is not registered, so the status call fails
        // with NOT_REGISTERED.
        assertEquals("NOT_REGISTERED", status.getString("message"));
        // A badgeNumb that is not a number fails with its own message.
        assertEquals("error badgeNumb", Page.call(main, "EMASPush", "setBadgeNumber", "{\"badgeNumb\":\"x\"}").getString("message"));
    }

    @Test
    public void pushMessageAndNotificationReachThePage() throws Exception {
        MainActivity main = startWithPush();
        // Both listeners are sent first; each later answers with the first event of its kind.
        String messages = Page.send(main, "EMASPush", "addListener", "{\"eventName\":\"messageReceived\"}");
        String notifications = Page.send(main, "EMASPush", "addListener", "{\"eventName\":\"notificationReceived\"}");
        // The test awaits this answer before broadcasting, so the two listener calls sent ahead of
        // it are handled first.
        Page.answer(Page.send(main, "EMASPush", "checkPushStatus", "{}"));
        // type "message" is routed to messageReceived, carrying content and messageId.
        app.sendBroadcast(new Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "message").putExtra("title", "t1").putExtra("content", "c1").putExtra("messageId", "m1"));
        // No type is given, so this is read as a notification and its JSON extraMap becomes extra.
        app.sendBroadcast(new Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "t2").putExtra("summary", "s2").putExtra("extraMap", "{\"url\":\"/easy/x\"}"));
        JSONObject message = Page.answer(messages).getJSONObject("data");
        assertEquals("c1", message.getString("content"));
        assertEquals("m1", message.getString("messageId"));
        JSONObject notification = Page.answer(notifications).getJSONObject("data");
        assertEquals("t2", notification.getString("title"));
        assertEquals("/easy/x", notification.getJSONObject("extra").getString("url"));
    }

    @Test
    public void notificationTapIsRecordedAndOpensMain() throws Exception {
        MainActivity main = startWithPush();
        String opened = Page.send(main, "EMASPush", "addListener", "{\"eventName\":\"notificationOpened\"}");
        Page.answer(Page.send(main, "EMASPush", "checkPushStatus", "{}"));
        // A noAction tap with a query-string extraMap. It must both start MainActivity and answer
        // the opened listener with the parsed extras, id 7 coming back as a string.
        app.sendBroadcast(new Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("noAction", true).putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", "page=data&id=7"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        JSONObject payload = Page.answer(opened).getJSONObject("data");
        assertEquals("t", payload.getString("title"));
        assertEquals("7", payload.getJSONObject("extra").getString("id"));
    }

    @Test
    public void coldNoActionTapOpensMainAndWaitsForTheListener() throws Exception {
        // Not running: no plugin has loaded; the process starts with its Application.
        AmsPushManager.appContext = null;
        // Clearing the stored context and plugin mimics a process where no page has loaded;
        // onCreate then sets the app up as at launch.
        AmsPushManager.plugin = null;
        app.onCreate();
        app.sendBroadcast(new Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("noAction", true).putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", "id=9"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent launches MainActivity. The listener added afterwards is answered at
        // once with the payload held since the tap.
        MainActivity main = StartTest.startMain(next);
        JSONObject payload = Page.call(main, "EMASPush", "addListener", "{\"eventName\":\"notificationOpened\"}").getJSONObject("data");
        assertEquals("9", payload.getJSONObject("extra").getString("id"));
    }

    @Test
    public void vendorTapBeforeThePageListensWaitsForTheListener() throws Exception {
        MainActivity main = startWithPush();
        Intent vendor = new Intent(app, PopupPushActivity.class).putExtra("title", "t").putExtra("summary", "s")
                .putExtra("extraMap", "{\"orderId\":\"42\"}");
        PopupPushActivity popup = Robolectric.buildActivity(PopupPushActivity.class, vendor).create().get();
        // The popup finishes itself and hands off to MainActivity, yet the page that listens
        // afterwards still gets orderId 42.
        assertTrue(popup.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        JSONObject payload = Page.call(main, "EMASPush", "addListener", "{\"eventName\":\"notificationOpened\"}").getJSONObject("data");
        assertEquals("42", payload.getJSONObject("extra").getString("orderId"));

        // No SDK payload: the intent's own fields are read; nothing readable closes the screen only.
        Intent fallback = new Intent(app, PopupPushActivity.class).putExtra("payload", "{\"title\":\"t3\",\"extras\":{\"k\":\"v\"}}");
        // Only a payload extra holding JSON with extras is given here, and the test expects it to
        // be handled.
        PopupPushActivity second = Robolectric.buildActivity(PopupPushActivity.class, fallback).create().get();
        assertTrue(second.handled);
        PopupPushActivity empty = Robolectric.buildActivity(PopupPushActivity.class, new Intent(app, PopupPushActivity.class)).create().get();
        // An intent with nothing in it is not handled, but the popup still finishes.
        assertFalse(empty.handled);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void jpushTapOpensTheApp() {
        // The category must be the package name, and event "opened" with a msgId marks a tap.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("event", "opened").putExtra("msgId", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent enter = shadowOf(app).getNextStartedActivity();
        // The app is entered through its ENTER action rather than an explicit component, and the
        // package manager must resolve that action to MainActivity.
        assertEquals("cc.dormerex.secretary.ENTER", enter.getAction());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(enter, 0).activityInfo.name);
    }

    @Test
    public void oneClickLoginAnswersTheRefusal() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Phone permission is granted and the SIM is absent, so login fails on the SIM check.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        MainActivity main = StartTest.startMain(null);
        JSONObject login = Page.call(main, "JiGuang", "loginAuth", "{}");
        assertFalse(login.getBoolean("success"));
        assertEquals("no SIM card", login.getString("message"));
        shadowOf(Looper.getMainLooper()).idle();
        // The same reason also appears as a prefixed toast once the main looper runs.
        assertEquals("错误原因：no SIM card", ShadowToast.getTextOfLatestToast());

        // The login page's "other number" link comes to the page as an event.
        String action = Page.send(main, "JiGuang", "addListener", "{\"eventName\":\"jVerifyAction\"}");
        // The answer is not checked; this call sets up the login page config whose custom-view
        // callbacks the next line uses.
        Page.call(main, "JiGuang", "loginAuth", "{}");
        // Clicking the second custom view sends the otherPhone action to the listener.
        JVerificationInterface.portraitConfig.customViewCallbacks.get(1).onClicked(main, null);
        assertEquals("otherPhone", Page.answer(action).getJSONObject("data").getString("action"));
    }

    @Test
    public void aRefusedPhonePermissionIsAskedAgainNextTime() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Each attempt must produce a new PermissionsRequest object, compared by identity with the
        // previous one.
        ShadowActivity.PermissionsRequest previous = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            String login = Page.send(main, "JiGuang", "loginAuth", "{}");
            ShadowActivity.PermissionsRequest request = previous;
            // Polls up to 200 × 10 ms, idling the main looper each time, until a new request
            // appears.
            for (int i = 0; i < 200 && request == previous; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                request = shadowOf(main).getLastRequestedPermission();
                Thread.sleep(10);
            }
            assertTrue(request != previous);
            previous = request;
            // As the platform answers a request: the activity may ask again afterwards.
            ReflectionHelpers.setField(android.app.Activity.class, main, "mHasCurrentPermissionsRequest", false);
            // The denial answers the login with JGERROR. The second pass shows the refusal is not
            // remembered and the app asks again.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("JGERROR", Page.answer(login).getString("message"));
        }
    }

    @Test
    public void oneClickLoginNeedsMobileData() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The only active network is a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = StartTest.startMain(null);
        // With no mobile data, login fails with "network disabled.".
        assertEquals("network disabled.", Page.call(main, "JiGuang", "loginAuth", "{}").getString("message"));
    }

    @Test
    public void douyinAuthorizeReachesTheAppAndTheEntryAnswers() {
        MainActivity main = StartTest.startMain(null);
        // A resolvable auth activity in the DouYin app's package, so authorize finds it and starts
        // it.
        ResolveInfo douyin = new ResolveInfo();
        douyin.activityInfo = new ActivityInfo();
        douyin.activityInfo.packageName = "com.ss.android.ugc.aweme";
        douyin.activityInfo.name = "com.ss.android.ugc.aweme.Auth";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.ss.android.ugc.aweme.openauthorize").setPackage("com.ss.android.ugc.aweme"), douyin);
        List<String> answers = new ArrayList<>();
        // Each callback appends one entry, so the list records both the order and the count of
        // answers.
        DouYinApiUtils api = DouyinHelper.createDouyinApi(main);
        api.authorize(new DouYinApiUtils.AuthCallback() {
            @Override
            public void onAuthSuccess(String authCode, boolean state) {
                answers.add(authCode + "/" + state);
            }

            @Override
            public void onAuthFailure(int errorCode, String errorMessage) {
                answers.add(errorCode + "/" + errorMessage);
            }
        });
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("user_info", request.getStringExtra("douyin.scope"));
        // state is sent as text: the string "false".
        assertEquals("false", request.getStringExtra("douyin.state"));
        assertEquals(DouYinEntryActivity.class.getName(), request.getStringExtra("douyin.callerLocalEntry"));

        Intent success = new Intent(app, DouYinEntryActivity.class).putExtra("douyin.type", 2)
                .putExtra("douyin.authCode", "code1").putExtra("douyin.state", "false");
        // A type 2 result with a code answers code1/false, and the entry activity finishes.
        assertTrue(Robolectric.buildActivity(DouYinEntryActivity.class, success).create().get().isFinishing());
        Intent refused = new Intent(app, DouYinEntryActivity.class).putExtra("douyin.type", 2)
                .putExtra("douyin.errorCode", -2).putExtra("douyin.errorMsg", "cancel");
        // An error result answers its own code and message.
        Robolectric.buildActivity(DouYinEntryActivity.class, refused).create();
        // An intent carrying no result answers -1 with the entry's own message, the last item
        // checked below.
        Robolectric.buildActivity(DouYinEntryActivity.class, new Intent(app, DouYinEntryActivity.class)).create();
        assertEquals(List.of("code1/false", "-2/cancel", "-1/intent出错啦"), answers);
    }
}
