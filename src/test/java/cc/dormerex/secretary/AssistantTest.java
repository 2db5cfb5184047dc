/*
 * Drives the Assistant JavaScript interface of a started MainActivity under Robolectric and checks
 * what each call reaches: window and vibrator settings, analytics and error reports, the update
 * dialog and installer, WeChat requests, login callbacks, the scale and the printers. Answers are
 * read with AssistantPage.called, which consumes the matching javascript: URL. Static lists, flags
 * and singletons shared across tests are cleared in reset and stop. reset also starts a backend
 * server on a temporary folder, and its address replaces the base URL, so startMain must come
 * after reset. Waits poll the main looper in bounded loops.
 */
package cc.dormerex.secretary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import androidx.core.content.FileProvider;

import app.update.UpdatePrefs;
import bluetooth.BluetoothScale;
import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_douyin.dyapi.DouYinEntryActivity;
import cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity;
import cc.dormerex.lib_print.printer.wifi.WirelessPrinterSettingsActivity;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothScanActivity;
import cc.dormerex.secretary.global.App;
import cc.dormerex.secretary.printer.FakePrinter;
import cc.dormerex.secretary.printer.SunmiPrinterTest;
import cc.dormerex.secretary.printer.WifiPrinterSetupTest;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import printer.link.BluetoothLink;
import server.BackendServer;
import woyou.aidlservice.jiuiv5.WoyouService;

/**
 * window.Assistant through MainActivity: each group's calls as the page makes them, read from the
 * page function the app calls back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistantPage.class)
public class AssistantTest {
    /**
     * Gives each test its own empty server directory, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    File serverDir;
    String server;

    /**
     * Static state outlives a single test in the same JVM, so recorded URLs, scripts, captured
     * events, sent WeChat requests and init flags are emptied before anything starts.
     */
    @Before
    public void reset() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        AssistantPage.URLS.clear();
        AssistantPage.PAGES.clear();
        Sentry.CAPTURED.clear();
        WXAPIFactory.SENT.clear();
        // Fixed so the home page assertion can swap this prefix for the server's address.
        MainActivity.baseUrl = "https://www.company.example";
        WxApiHelper.instance = null;
        App.coreInitialized = App.pushInitialized = App.umengInitialized = App.faceInitialized = App.helpersInitialized = false;
        Audio.init(null, null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = RuntimeEnvironment.getApplication();
        serverDir = folder.newFolder("server");
        // The address is stored in UpdatePrefs; the home page and checkUpdate both go to this
        // server here.
        server = BackendServer.start(0, serverDir);
        UpdatePrefs.setServerAddress(app, server);
    }

    @After
    public void stop() throws Exception {
        // Connections are closed before the singletons are dropped, so no socket or handler from
        // this test stays open into the next.
        BluetoothScale.getInstance().disconnect();
        BluetoothScale.getInstance().handlers.clear();
        WeightManager.instance = null;
        printer2.PrinterManager2.getInstance().disconnect();
        printer2.PrinterManager2.instance = null;
        BluetoothLink.socket = null;
        BackendServer.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each time. forResult picks the
     * queue of activities started for a result, whose entries are IntentForResult rather than
     * Intent. Each entry read is taken off its queue, and T is an unchecked cast chosen by the
     * caller.
     */
    static <T> T awaitStarted(Activity main, boolean forResult) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object started = forResult ? shadowOf(main).getNextStartedActivityForResult() : shadowOf(main).getNextStartedActivity();
            if (started != null) return (T) started;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void theHomePageLoadsWithAssistantThere() {
        StartTest.startMain(null);
        // The single page is HOME with the company prefix replaced by the server address, plus the
        // suffix showing Assistant was registered before the load.
        assertEquals(StartTest.HOME.replace("https://www.company.example", server) + " with Assistant", AssistantPage.PAGES.get(0));
        assertEquals(1, AssistantPage.PAGES.size());
    }

    @Test
    public void appCallsAnswerAsTheAppPluginDoes() throws Exception {
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);
        // The App plugin's answer is the reference the Assistant values must match.
        JSONObject info = Page.call(main, "App", "getInfo", "{}").getJSONObject("data");
        assertEquals(info.getString("versionCode"), assistant.appVersion());
        assertEquals(info.getString("version"), assistant.appVersionName());
        assistant.getSystemInfo("onSystemInfo");
        // The callback receives a JSON object, parsed here from the argument text as written.
        JSONObject system = new JSONObject(AssistantPage.called("onSystemInfo"));
        assertEquals(info.getString("version"), system.getString("systemVersion"));
        assertEquals(info.getString("deviceID"), system.getString("deviceID"));
        assertEquals(info.getString("model"), system.getString("model"));

        assistant.setWindowBrightness("1");
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0);
        // -1 is the window default, so "0" hands brightness back to the system rather than
        // darkening the screen.
        assistant.setWindowBrightness("0");
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);
        assistant.mobileShake();
        // A shake is a 20 ms vibration.
        assertEquals(20, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The signed-in user goes to analytics and onto the error reports.
        assistant.configUser("shop7", "user9");
        assertEquals("user9", MobclickAgent.userId);
        assistant.uploadLog();
        // The newest captured event is taken, since other events may come before it.
        SentryEvent log = Sentry.CAPTURED.get(Sentry.CAPTURED.size() - 1);
        assertEquals("CustomLog", log.message);
        assertEquals("user9", log.user.getId());
        assertEquals("shop7", log.tags.get("shop_id"));
        // No effect is asserted here; the call only has to return.
        assistant.updateCookie();

        // The SDKs start on the page's word.
        assistant.initPluginAfterLogin();
        assertTrue(App.faceInitialized);
        assertTrue(Audio.isAgreed());
        assistant.initPrivacyPlugins();
        // The privacy init is seen only through its log line under the tag abc.
        assertTrue(ShadowLog.getLogsForTag("abc").stream().anyMatch(item -> item.msg.equals("初始化隐私协议")));

        // The server directory serves the update description, and its log text is expected as the
        // dialog's message.
        Files.writeString(new File(serverDir, "version.properties").toPath(),
                "verCode=2\nverName=1.0.1\nlog=修复问题\nlevel=0\napk=app.apk\n");
        // Four bytes are enough, because only the downloaded file's length is checked.
        Files.write(new File(serverDir, "app.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        assistant.checkUpdate();
        assertEquals("修复问题", ((android.widget.TextView) AppShellTest.awaitDialog().findViewById(android.R.id.message)).getText().toString());
        assistant.updateApkByUrl(server + "/apk/app.apk", "new.apk");
        // The download ends in an install intent with the APK MIME type, and the file lands in the
        // external cache under the given name.
        Intent install = awaitStarted(main, false);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4, new File(main.getExternalCacheDir(), "new.apk").length());

        assistant.revokePrivacy();
        assertFalse(UpdatePrefs.getPrivacyLocation(main));
        assistant.exitApp();
        // Finishing is checked after idling, as the exit may be posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void weChatAndSignInCallsReachTheirServicesAndAnswerThePage() throws Exception {
        WeChatTest.installWeChat(0x28000800);
        // Phone-state permission with no SIM makes one-click login fail, which the later onJg
        // check expects.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);

        assistant.getWxLoginCode("ignored");
        SendAuth.Resp code = new SendAuth.Resp();
        code.code = "C0DE";
        // The reply carries the state of the request just sent, as a real WeChat reply would.
        code.state = ((SendAuth.Req) WeChatTest.sent()).state;
        WeChatTest.deliver("WXEntryActivity", code);
        // The code reaches the fixed callback wxLoginCallback, not the name passed in.
        assertEquals("'C0DE'", AssistantPage.called("wxLoginCallback"));
        // With wxLogin the code goes to no page function: the page is sent to loginUrl with code,
        // state and bind=true.
        assistant.wxLogin(true);
        code.code = "C1";
        code.state = ((SendAuth.Req) WeChatTest.sent()).state;
        WeChatTest.deliver("WXEntryActivity", code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.loginUrl + "?code=C1&state=STATE_LOGIN&bind=true", Page.loadedUrl(main));

        String cover = WeChatTest.writeImage(main, 100, 80);
        assistant.shareUrlToTimeline("T", "D", "https://shop.example/p/1", cover);
        SendMessageToWX.Req url = (SendMessageToWX.Req) WeChatTest.sent();
        // Scene 1 is the timeline; the image share below uses 0, the chat session.
        assertEquals(1, url.scene);
        assertEquals("https://shop.example/p/1", ((WXWebpageObject) url.message.mediaObject).webpageUrl);
        assertEquals("T", url.message.title);
        assertEquals("D", url.message.description);
        assistant.shareImageToSession(cover);
        SendMessageToWX.Req image = (SendMessageToWX.Req) WeChatTest.sent();
        assertEquals(0, image.scene);
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);
        // The last argument is kept as the card's miniprogramType.
        assistant.shareToApplet("gh_1", "T", "https://shop.example", "pages/a", cover, 2);
        SendMessageToWX.Req card = (SendMessageToWX.Req) WeChatTest.sent();
        WXMiniProgramObject applet = (WXMiniProgramObject) card.message.mediaObject;
        assertEquals("pages/a", applet.path);
        assertEquals("https://shop.example", applet.webpageUrl);
        assertEquals(2, applet.miniprogramType);
        // The cover image becomes the card's thumbnail data.
        assertTrue(card.message.thumbData.length > 0);
        assistant.goToApplet("gh_1", "pages/b", 1);
        assertEquals("pages/b", ((WXLaunchMiniProgram.Req) WeChatTest.sent()).path);
        assistant.launchCustomerService("ww1", "https://kf.example/k1");
        assertEquals("ww1", ((WXOpenCustomerServiceChat.Req) WeChatTest.sent()).corpId);

        assistant.weChatPay("wxapp", "n1", "Sign=WXPay", "P1", "wx1", "payBack");
        PayReq order = (PayReq) WeChatTest.sent();
        assertEquals("P1", order.partnerId);
        assertEquals("wx1", order.prepayId);
        assertEquals("n1", order.nonceStr);
        PayResp cancelled = new PayResp();
        // -2 is the WeChat SDK's user-cancel code, passed on to the page as a string.
        cancelled.errCode = -2;
        WeChatTest.deliver("WXPayEntryActivity", cancelled);
        assertEquals("'-2'", AssistantPage.called("payBack"));

        // One-click login without a SIM card fails as the JiGuang plugin's does.
        assistant.getJgLoginToken("onJg");
        assertEquals("'JGERROR'", AssistantPage.called("onJg"));

        ResolveInfo douyin = new ResolveInfo();
        douyin.activityInfo = new ActivityInfo();
        douyin.activityInfo.packageName = "com.ss.android.ugc.aweme";
        douyin.activityInfo.name = "com.ss.android.ugc.aweme.Auth";
        // Registering an activity for the authorize action lets the Douyin request resolve, so it
        // is started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.ss.android.ugc.aweme.openauthorize").setPackage("com.ss.android.ugc.aweme"), douyin);
        assistant.getDouyinLoginCode("onDouyin");
        assertEquals("user_info", ((Intent) awaitStarted(main, false)).getStringExtra("douyin.scope"));
        // The entry activity is created as the authorizing app would answer, and its auth code
        // goes to onDouyin.
        Robolectric.buildActivity(DouYinEntryActivity.class, new Intent(app, DouYinEntryActivity.class).putExtra("douyin.type", 2)
                .putExtra("douyin.authCode", "code1").putExtra("douyin.state", "false")).create();
        assertEquals("'code1'", AssistantPage.called("onDouyin"));

        assistant.getEMASPushId("onPushId");
        assertEquals("'" + PushServiceFactory.getCloudPushService().getDeviceId() + "'", AssistantPage.called("onPushId"));
        assistant.getJPushID("onJPush");
        // An empty string back from called means onJPush was invoked with no argument.
        assertEquals("", AssistantPage.called("onJPush"));
    }

    @Test
    public void scaleCallsReadTheLinkedScaleAndOpenItsList() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);
        // No scale linked yet: an empty weight.
        assistant.beginGetWeight();
        // With no scale linked, the callback gets the empty literal ''.
        assertEquals("''", AssistantPage.called("getWeightBack"));

        // The Weight plugin links a scale at this MAC. The loop then writes readings into the fake
        // socket until the plugin reports success, for up to 100 rounds of 50 ms.
        Page.call(main, "Weight", "connect", "{\"type\":0,\"mac\":\"00:11:22:33:AA:BB\",\"name\":\"XK3190\"}");
        for (int i = 0; i < 100 && !Page.call(main, "Weight", "getWeight", "{}").getBoolean("success"); i++) {
            shadowOf(BluetoothScale.getInstance().socket).getInputStreamFeeder().write("3.75\n".repeat(12).getBytes(StandardCharsets.UTF_8));
            Thread.sleep(50);
        }
        assistant.beginGetWeight();
        // Assistant reads the same linked scale, so its weight matches what the plugin saw.
        assertEquals("'3.75'", AssistantPage.called("getWeightBack"));

        assistant.setBluetoothBalance();
        ShadowActivity.IntentForResult list = awaitStarted(main, true);
        assertEquals(BluetoothScanActivity.class.getName(), list.intent.getComponent().getClassName());

        // This phone is no ZhiQ all-in-one scale: its weight is empty and it lists nothing.
        assistant.beginZqebGetWeight("onZqWeight");
        // This callback receives a double-quoted literal, unlike the single quotes elsewhere, and
        // called returns it as written.
        assertEquals("\"\"", AssistantPage.called("onZqWeight"));
        assistant.setZqebBalance();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started, so no list is shown.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothPrintingChoosesThePrinterThenPrintsToIt() throws Exception {
        String mac = "00:11:22:33:44:55";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("XP-58");
        // BluetoothClass has no public constructor, so reflection builds one with the imaging
        // major class.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        // The fake printer is ended in finally, so a failed assertion does not leave it running.
        FakePrinter printer = new FakePrinter();
        try {
            MainActivity main = StartTest.startMain(null);
            WebAppInterface assistant = AssistantPage.of(main);
            assistant.bluetoothPrinterSet("XP");
            ShadowActivity.IntentForResult request = awaitStarted(main, true);
            assertEquals(BluetoothScannerActivity.class.getName(), request.intent.getComponent().getClassName());
            // The scanner is asked for classic devices.
            assertEquals("EXTRAS_DEVICE_CLASSIC", request.intent.getStringExtra("EXTRAS_DEVICE"));
            BluetoothScannerActivity scanner = Robolectric.buildActivity(BluetoothScannerActivity.class, request.intent).setup().get();
            // The found broadcast adds the device to the scanner's list; idling 100 ms lets it
            // show before its first row is clicked.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ((RecyclerView) scanner.findViewById(cc.dormerex.lib_print.R.id.recyclerView)).getChildAt(0).performClick();
            for (int i = 0; i < 500 && !scanner.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(10);
            }
            // The scanner's result intent is handed back to main as the answer to the original
            // request.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

            // The chosen printer prints the page's Base64 text, converted to GB18030.
            String text = "收银小票\n";
            // The page sends Base64 of UTF-8 text, and the printer must get the same text as
            // GB18030 bytes, polled until at least that many arrive.
            assistant.bluetoothPrint(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "XP");
            byte[] gbk = text.getBytes("GB18030");
            byte[] received = new byte[0];
            for (int i = 0; i < 500 && received.length < gbk.length; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                received = printer.received();
            }
            assertArrayEquals(gbk, received);

            assistant.bluetoothCutDown();
            // Cutting disconnects the printer manager; the loop waits up to 500 rounds for that.
            for (int i = 0; i < 500 && printer2.PrinterManager2.getInstance().isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse(printer2.PrinterManager2.getInstance().isConnected());
        } finally {
            printer.end();
        }
    }

    @Test
    public void sunmiPrintingAndTheWifiSetupGoToTheirDrivers() throws Exception {
        // The brand and the installed print service send print to the Sunmi driver.
        ShadowBuild.setBrand("SUNMI");
        // Without this reset, paper from an earlier test would count as this print.
        WoyouService.PAPER.reset();
        SunmiPrinterTest.installPrintService();
        shadowOf(app).grantPermissions(WifiPrinterSetupTest.PERMISSIONS);
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);
        // As the Printer plugin's type 3 print: the content's own bytes to the Sunmi service.
        assertEquals("success", assistant.print("收银小票\n"));
        for (int i = 0; i < 500 && WoyouService.PAPER.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getBytes() uses the default charset: the content's own bytes, with no conversion.
        assertArrayEquals("收银小票\n".getBytes(), WoyouService.PAPER.toByteArray());

        // As the type 2 scan: the Wi-Fi settings screen.
        assistant.wirelessPrinterSettings();
        // The Wi-Fi settings screen is started as a plain activity, not for a result.
        Intent settings = awaitStarted(main, false);
        assertEquals(WirelessPrinterSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
