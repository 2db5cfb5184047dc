/*
 * Covers the app shell around MainActivity's web page: the App plugin's facts, events and session
 * calls, update checks against BackendServer, link routing, the transaction notification, and the
 * offline view with its error reporting. Setup clears the recorded scripts and Sentry events, pins
 * MainActivity.baseUrl and installs a fresh NotificationHelper. It also resets the App init flags
 * and starts BackendServer in a temporary folder, so each test sees its own server files.
 * serverHolds writes the version record an update check reads, and awaitDialog waits for the alert
 * that check may show.
 */
package cc.dormerex.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import app.notify.NotificationHelper;
import app.update.UpdatePrefs;
import cc.dormerex.secretary.global.App;
import cc.dormerex.secretary.service.NotificationService;
import cc.dormerex.secretary.view.WebViewActivity;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class AppShellTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public File serverDir;
    public Application app;

    @Before
    public void reset() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        Sentry.CAPTURED.clear();
        // Pinned so the notification's tap URL can be compared against baseUrl plus a fixed path.
        MainActivity.baseUrl = "https://www.company.example";
        NotificationHelper.InstanceHolder.INSTANCE = new NotificationHelper();
        // These static flags survive between tests; initPrivacy is seen setting coreInitialized
        // and faceInitialized again.
        App.coreInitialized = App.faceInitialized = App.helpersInitialized = false;
        app = RuntimeEnvironment.getApplication();
        serverDir = folder.newFolder("server");
        // The update checks and downloads go to this server, whose directory serverHolds fills.
        UpdatePrefs.setServerAddress(app, BackendServer.start(0, serverDir));
    }

    @After
    public void stopServer() throws Exception {
        BackendServer.stop();
    }

    /**
     * verCode is compared with the app's versionCode 1, and level picks the kind of dialog. The
     * apk is four bytes, so the downloaded copy can be checked by length.
     */
    public void serverHolds(int verCode, String verName, int level) throws Exception {
        Files.writeString(new File(serverDir, "version.properties").toPath(),
                "verCode=" + verCode + "\nverName=" + verName + "\nlog=修复问题\nlevel=" + level + "\napk=app.apk\n");
        Files.write(new File(serverDir, "app.apk").toPath(), new byte[]{'P', 'K', 3, 4});
    }

    /**
     * Returns the showing AlertDialog, or null after 300 rounds of about 10 ms. Tests assert null
     * to show that no dialog appeared.
     */
    public static AlertDialog awaitDialog() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void appPluginAnswersPhoneFactsAndEvents() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject info = Page.call(main, "App", "getInfo", "{}").getJSONObject("data");
        assertEquals("1", info.getString("versionCode"));
        assertEquals("cc.dormerex.secretary", info.getString("id"));
        assertEquals("1.0.0", Page.call(main, "App", "getVersion", "{}").getJSONObject("data").getString("version"));
        // The expected SDK version is the one this Robolectric run reports.
        assertEquals(35, Page.call(main, "App", "getSdkVersion", "{}").getJSONObject("data").getInt("sdkVersion"));
        assertTrue(Page.call(main, "App", "getState", "{}").getJSONObject("data").getBoolean("isActive"));
        JSONObject screen = Page.call(main, "App", "getScreenDimensions", "{}").getJSONObject("data");
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, screen.getInt("screenWidth"));
        assertTrue(Page.call(main, "App", "getDeviceID", "{}").getBoolean("success"));

        String state = Page.send(main, "App", "addListener", "{\"eventName\":\"appStateChange\"}");
        String back = Page.send(main, "App", "addListener", "{\"eventName\":\"backButton\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        // Leaving the foreground must fire appStateChange with isActive false.
        main.getBridge().getForegroundState().setForeground(false);
        assertFalse(Page.answer(state).getJSONObject("data").getBoolean("isActive"));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(Page.answer(back).getJSONObject("data").getBoolean("canGoBack"));

        Page.send(main, "App", "exitApp", "{}");
        // exitApp is sent without waiting, so the test polls up to a second for finishing.
        for (int i = 0; i < 100 && !main.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckFollowsTheServersVersion() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Server code 1 equals the app's versionCode 1, so no dialog shows and a toast confirms
        // the app is current.
        serverHolds(1, "1.0.0", 0);
        Page.call(main, "App", "checkUpdate", "{}");
        assertNull(awaitDialog());
        for (int i = 0; i < 300 && !"当前版本已经是最新的了".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("当前版本已经是最新的了", ShadowToast.getTextOfLatestToast());

        // Code 2 at level 0 gives an ordinary dialog whose message is the log. Its positive button
        // downloads the apk and starts the installer.
        serverHolds(2, "1.0.1", 0);
        Page.call(main, "App", "checkUpdate", "{}");
        AlertDialog normal = awaitDialog();
        assertEquals("修复问题", ((TextView) normal.findViewById(android.R.id.message)).getText().toString());
        normal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 300 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Looks for the apk in the external cache when there is one, else in the internal cache.
        File apk = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "app.apk");
        assertEquals(4, apk.length());
    }

    @Test
    public void suggestedUpdateCanBeIgnoredAndForcedCannot() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Level 1 is the suggested kind; its neutral button stores the ignored version, 3, as
        // UpdatePrefs' ignore-until value.
        serverHolds(3, "1.0.2", 1);
        Page.call(main, "App", "checkUpdate", "{}");
        AlertDialog suggested = awaitDialog();
        suggested.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3L, UpdatePrefs.getIgnoreUntil(main));

        // A check the user did not ask for stays silent for the ignored version.
        ShadowDialog.reset();
        Page.send(main, "App", "initLogin", "{}");
        assertNull(awaitDialog());

        // A version above the ignored one shows again, this time as a dialog that cannot be
        // cancelled and whose negative button reads "退出".
        serverHolds(4, "2.0.0", 0);
        Page.send(main, "App", "initLogin", "{}");
        AlertDialog forced = awaitDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("退出", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void downloadWithoutUrlStartsNothing() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Page.send(main, "App", "downloadApp", "{}");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // downloadApp without a URL must start no activity, even after waiting and idling.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appPluginSessionCalls() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // A package installed under this name is expected back as the only entry in the list.
        PackageInfo competitor = new PackageInfo();
        competitor.packageName = "com.zhimadi.saas";
        shadowOf(app.getPackageManager()).installPackage(competitor);
        JSONObject apps = Page.call(main, "App", "getInstalledCompetitorApps", "{}");
        assertEquals("[\"com.zhimadi.saas\"]", apps.getJSONObject("data").getJSONArray("packages").toString());

        // Login hands userId and webVersion to MobclickAgent. initPrivacy runs initialisation off
        // the main thread, so the test polls faceInitialized.
        Page.send(main, "App", "initLogin", "{\"shopId\":5,\"userId\":7,\"webVersion\":\"2.3.0\"}");
        Page.send(main, "App", "initPrivacy", "{}");
        for (int i = 0; i < 300 && !App.faceInitialized; i++) {
            Thread.sleep(10);
        }
        assertEquals("7", MobclickAgent.userId);
        assertEquals("2.3.0", MobclickAgent.profile.get("webVersion"));
        assertTrue(App.coreInitialized && App.faceInitialized);
        // Logout must clear the analytics user id.
        Page.send(main, "App", "initLogout", "{}");
        Thread.sleep(100);
        assertNull(MobclickAgent.userId);

        assertTrue(Page.call(main, "App", "revokePrivacy", "{}").getBoolean("success"));
        // Revoking privacy is expected to turn the privacy-location preference off.
        assertFalse(UpdatePrefs.getPrivacyLocation(main));
    }

    @Test
    public void linksAreRoutedByTheOverrideRules() {
        MainActivity main = StartTest.startMain(null);
        // __navigationStyle opens the URL in WebViewActivity with the style passed as the
        // action-bar extra.
        assertTrue(main.getBridge().shouldOverrideLoad(Uri.parse("https://news.other.example/a?__navigationStyle=dark")));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.other.example/a?__navigationStyle=dark", page.getStringExtra("EXTRA_URL"));
        assertEquals("dark", page.getStringExtra("EXTRA_ACTIONBAR_STYLE"));

        assertTrue(main.getBridge().shouldOverrideLoad(Uri.parse("https://shop.vendor.example/b?__target=_activity")));
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // tel: links and __target=_browser are both handed out as view intents; a link with no
        // marker returns false and starts nothing.
        assertTrue(main.getBridge().shouldOverrideLoad(Uri.parse("tel:10086")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.getBridge().shouldOverrideLoad(Uri.parse("https://shop.vendor.example/c?__target=_browser")));
        assertEquals("https://shop.vendor.example/c?__target=_browser", shadowOf(main).getNextStartedActivity().getDataString());

        assertFalse(main.getBridge().shouldOverrideLoad(Uri.parse("https://shop.vendor.example/d")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void transactionNotificationShowsTheNumbersAndOpensTheDataPage() throws Exception {
        MainActivity main = StartTest.startMain(null);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Privacy must be agreed before the notification call, and POST_NOTIFICATIONS granted, or
        // nothing would be posted.
        App.onPrivacyAgreed(main);
        Page.send(main, "Notification", "todayTransactionNotification",
                "{\"today_order_cent\":1200,\"today_order_count\":3,\"receivables_cent\":500,\"has_permission\":true}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 300 && notification == null; i++) {
            // Polls notification id 153 up to 300 times, because the notification is posted
            // asynchronously.
            notification = shadowOf(manager).getNotification(153);
            Thread.sleep(10);
        }
        assertNotNull(notification);
        assertTrue(NotificationService.isRunning());
        Intent started;
        // Other services may have started first, so started services are skipped until
        // NotificationService shows up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!NotificationService.class.getName().equals(started.getComponent().getClassName()));
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("1200.0", ((TextView) shown.findViewById(R.id.num1)).getText().toString());
        assertEquals("3.0", ((TextView) shown.findViewById(R.id.num2)).getText().toString());

        // Tapping the notification must open the data page, built from baseUrl plus
        // "/easy/private/data".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.baseUrl + "/easy/private/data", tap.getStringExtra("EXTRA_KEY_URL"));
    }

    /**
     * Builds a main-frame request for the page's loaded URL and an error with code -2. It then
     * calls the WebView client's onReceivedError directly, as a failed page load would.
     */
    public static void mainFrameError(MainActivity main) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Page.loadedUrl(main)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        main.getBridge().getWebView().getWebViewClient().onReceivedError(main.getBridge().getWebView(), request, error);
    }

    @Test
    public void offlineViewShowsOnMainFrameErrorAndRefreshHidesIt() {
        MainActivity main = StartTest.startMain(null);
        mainFrameError(main);
        assertTrue(main.isOfflineViewVisible());
        // The offline view shows the error code that was fed in, -2.
        assertEquals("错误代码：-2", ((TextView) main.findViewById(R.id.message)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, refresh only shows a toast, and the offline view stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.refresh).performClick();
        assertEquals("网络已断开，请检查连接", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isOfflineViewVisible());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.findViewById(R.id.refresh).performClick();
        // Once the network is back, the reload runs after a second of looper time, and the offline
        // view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(main.isOfflineViewVisible());
    }

    @Test
    public void mainFrameErrorIsRecordedAndReported() {
        MainActivity main = StartTest.startMain(null);
        mainFrameError(main);
        // The report is posted, so the looper runs a second before Sentry's captured events are
        // scanned.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        boolean reported = false;
        for (SentryEvent event : Sentry.CAPTURED) {
            reported |= event.message != null && event.message.contains("main-frame-error");
        }
        assertTrue(reported);
        File records = new File(app.getFilesDir(), "webview-monitor");
        // The error must also be written to at least one file under webview-monitor in the app's
        // files directory.
        assertTrue(records.isDirectory() && records.list().length > 0);
    }
}
