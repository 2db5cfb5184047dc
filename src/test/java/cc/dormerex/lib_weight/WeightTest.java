/*
 * Tests the Weight plugin end to end: the page connects, scans and reads weights through
 * MainActivity. The test plays the scale by writing text into the Robolectric Bluetooth socket's
 * input stream or, for the type 1 scale, through zqebsdk.place. Events such as onStatusChange and
 * onWeightChange arrive as repeated answers to an addListener callback id, which answers() picks
 * out of ScriptRecorder's scripts. The scale object is process-wide, so start() replaces it and
 * stop() disconnects it, clears its handlers, drops WeightManager.instance and stops the backend
 * server. Helpers poll in bounded rounds because the scale works on its own executor thread.
 */
package cc.dormerex.lib_weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.update.UpdatePrefs;
import bluetooth.BluetoothScale;
import com.zqebsdk.zqebsdk;
import cc.dormerex.lib_webview.WebViewHost;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothScanActivity;
import cc.dormerex.lib_weight.core.zq.ZqebBalanceActivity;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import server.BackendServer;

/**
 * The Weight plugin through MainActivity; Robolectric's Bluetooth adapter, device and socket play
 * a classic SPP scale (the test writes its bytes into the socket's input stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class WeightTest {
    /**
     * The scale's address, reused in CONNECT and in the scan list checks.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * Connect arguments for a type 0 scale, the socket-based kind; its remark is what the scan
     * list shows for the page's own scale.
     */
    static final String CONNECT = "{\"type\":0,\"mac\":\"" + MAC + "\",\"name\":\"XK3190\",\"remark\":\"收银台\"}";

    /**
     * Holds the backend server's files for the scan test; removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    BluetoothAdapter adapter;
    MainActivity main;

    @Before
    public void start() {
        // Answers are read from this static list, so it is emptied before each test.
        ScriptRecorder.SCRIPTS.clear();
        // The scale is process-wide: a link an earlier test left on its thread must not hold this one.
        BluetoothScale.InstanceHolder.instance = new BluetoothScale();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled so connect does not ask to turn Bluetooth on; tests that need
        // it off disable it themselves.
        shadowOf(adapter).setEnabled(true);
        // The GPS provider is reported on, so no test meets location switched off.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() throws Exception {
        // Ends any link still open and resets the shared handlers and manager, so nothing from
        // this test's link reaches the next one.
        BluetoothScale.getInstance().disconnect();
        BluetoothScale.getInstance().handlers.clear();
        WeightManager.instance = null;
        BackendServer.stop();
    }

    /**
     * Grants the three Bluetooth permissions up front, so connect proceeds without a prompt; the
     * permission test leaves this out.
     */
    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * One round of waiting: runs the main looper's queued work, then sleeps 10 ms so background
     * threads can advance.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Every answer the app sent for callbackId so far (events come as answers of addListener).
     */
    static List<JSONObject> answers(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each answer script has the form JS_RESULT(quoted id, json); stripping the prefix and the
        // final character leaves the JSON, whose data member is kept.
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        List<JSONObject> answers = new ArrayList<>();
        // The list is copied first because scripts can be appended while it is walked, which on
        // the live list could throw ConcurrentModificationException.
        for (String script : new ArrayList<>(ScriptRecorder.SCRIPTS)) {
            if (script.startsWith(prefix)) {
                answers.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)).getJSONObject("data"));
            }
        }
        return answers;
    }

    static List<JSONObject> awaitAnswers(String callbackId, int count) throws Exception {
        // Up to 500 idle rounds; returns whatever has arrived even if fewer than count, so a later
        // get(index) is what fails.
        for (int i = 0; i < 500 && answers(callbackId).size() < count; i++) {
            idle();
        }
        return answers(callbackId);
    }

    static OutputStream scale() {
        // Bytes written to this feeder are what the app reads from the scale's socket; it needs
        // the socket a connect has opened.
        return shadowOf(BluetoothScale.getInstance().socket).getInputStreamFeeder();
    }

    /**
     * Writes the text as UTF-8 and flushes so the app's reader sees it at once.
     */
    static void send(String text) throws Exception {
        scale().write(text.getBytes(StandardCharsets.UTF_8));
        scale().flush();
    }

    boolean connected() throws Exception {
        return Page.call(main, "Weight", "isConnected", "{}").getJSONObject("data").getBoolean("value");
    }

    /**
     * The page's weight once a fresh one is there (or the last error).
     */
    JSONObject awaitWeight() throws Exception {
        // Up to 100 calls 50 ms apart, about 5 s; on timeout the whole failing answer is returned,
        // not a data object, which is why some loops read it with optString.
        JSONObject answer = null;
        for (int i = 0; i < 100; i++) {
            answer = Page.call(main, "Weight", "getWeight", "{}");
            if (answer.getBoolean("success")) {
                return answer.getJSONObject("data");
            }
            Thread.sleep(50);
        }
        return answer;
    }

    void connect() throws Exception {
        // connect answers data.value true once the link is made; status events come separately.
        assertTrue(Page.call(main, "Weight", "connect", CONNECT).getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void connectReportsTheStatusAndDisconnectEndsTheLink() throws Exception {
        grant();
        main = StartTest.startMain(null);
        String status = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onStatusChange\"}");
        connect();
        // The first event has status 1, the second status 2 with the mac and name from CONNECT;
        // disconnect adds a third with status 0.
        List<JSONObject> events = awaitAnswers(status, 2);
        assertEquals(1, events.get(0).getInt("status"));
        assertEquals(2, events.get(1).getInt("status"));
        assertEquals(MAC, events.get(1).getString("mac"));
        assertEquals("XK3190", events.get(1).getString("name"));
        assertTrue(connected());

        assertTrue(Page.call(main, "Weight", "disconnect", "{}").getJSONObject("data").getBoolean("value"));
        events = awaitAnswers(status, 3);
        assertEquals(0, events.get(2).getInt("status"));
        assertFalse(connected());
    }

    @Test
    public void eachFormatTheScaleSendsGivesItsWeight() throws Exception {
        grant();
        main = StartTest.startMain(null);
        String weights = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onWeightChange\"}");
        // {text the scale repeats, gross, tare, net, unit}; each format is found once per link.
        String[][] formats = {
                {"+0012.50kg\r\n", "12.50", "0", "12.50", "kg"},
                {"G 12.50 kg\r\nT 0.50 kg\r\nN 12.00 kg\r\n", "12.50", "0.50", "12.00", "kg"},
                {"=05.21-", "-12.50", "0", "-12.50", ""},
                {"3.75\n", "3.75", "0", "3.75", ""},
        };
        for (String[] format : formats) {
            connect();
            // Repeats the record until the text exceeds 60 bytes: 60 / length + 1 copies, so 12
            // chars give 6 copies or 72 bytes, and "3.75\n" gives 13 copies or 65 bytes.
            send(format[0].repeat(60 / format[0].length() + 1));
            JSONObject weight = awaitWeight();
            assertEquals(format[1], weight.getString("grossValue"));
            assertEquals(format[2], weight.getString("tareValue"));
            assertEquals(format[3], weight.getString("netValue"));
            assertEquals(format[4], weight.getString("unit"));
            // type 0 marks the socket-based scale; the type 1 tests expect 1.
            assertEquals(0, weight.getInt("type"));
            // Waits for one more onWeightChange event than before this format, so the check reads
            // this link's event and not an earlier one.
            List<JSONObject> events = awaitAnswers(weights, answers(weights).size() + 1);
            assertEquals(format[1], events.get(events.size() - 1).getString("grossValue"));
            // Disconnecting lets the next format start on a fresh link.
            Page.call(main, "Weight", "disconnect", "{}");
        }
    }

    @Test
    public void aMalformedLineIsDroppedAndTheLinkStays() throws Exception {
        grant();
        main = StartTest.startMain(null);
        connect();
        send("3.75\n".repeat(12));
        assertEquals("3.75", awaitWeight().getString("grossValue"));
        // "- 12.5" passes the line pattern but is no number.
        send("- 12.5\n");
        // After 400 ms the link must still be up, so a bad line is skipped rather than closing the
        // link.
        Thread.sleep(400);
        assertTrue(connected());
        send("4.5\n");
        // The next good line may take a while to replace 3.75, so polling continues until 4.5
        // shows; optString keeps a timed-out answer from throwing.
        for (int i = 0; i < 100 && !"4.5".equals(awaitWeight().optString("grossValue")); i++) {
            Thread.sleep(50);
        }
        assertEquals("4.5", awaitWeight().getString("grossValue"));
    }

    @Test
    public void aNegativeNetFromAGrossTareNetScaleKeepsItsSign() throws Exception {
        grant();
        main = StartTest.startMain(null);
        connect();
        // The tare is more than what lies on the plate.
        send("G 0.50 kg\r\nT 1.00 kg\r\nN -0.50 kg\r\n".repeat(3));
        JSONObject weight = awaitWeight();
        assertEquals("1.00", weight.getString("tareValue"));
        assertEquals("-0.50", weight.getString("netValue"));
    }

    @Test
    public void aWeightWithoutAnIntegerPartIsRead() throws Exception {
        grant();
        main = StartTest.startMain(null);
        connect();
        // .50 has no digit before the point; the answer gives it as 0.50.
        send(".50kg\r\n".repeat(12));
        assertEquals("0.50", awaitWeight().optString("grossValue"));
    }

    @Test
    public void aRecordSplitAcrossReadsKeepsTheLastWeightUntilItIsWhole() throws Exception {
        grant();
        main = StartTest.startMain(null);
        connect();
        send("3.75\n".repeat(12));
        assertEquals("3.75", awaitWeight().getString("grossValue"));
        // 4. has no line end, so getWeight still answers 3.75 after 400 ms; the later 5\n
        // completes the record as 4.5.
        send("4.");
        Thread.sleep(400);
        assertEquals("3.75", Page.call(main, "Weight", "getWeight", "{}").getJSONObject("data").getString("grossValue"));
        send("5\n");
        for (int i = 0; i < 100 && !"4.5".equals(awaitWeight().optString("grossValue")); i++) {
            Thread.sleep(50);
        }
        assertEquals("4.5", awaitWeight().getString("grossValue"));
    }

    @Test
    public void aScaleThatStopsSendingIsReportedOffAndItsWeightStale() throws Exception {
        grant();
        main = StartTest.startMain(null);
        String status = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onStatusChange\"}");
        // Before any link getWeight fails with the device error message.
        JSONObject none = Page.call(main, "Weight", "getWeight", "{}");
        assertEquals("设备连接异常，请检查设备", none.getString("message"));
        connect();
        send("3.75\n".repeat(12));
        assertEquals("3.75", awaitWeight().getString("grossValue"));
        // Closing the feeder ends the socket's stream: a third status event with 0 follows,
        // isConnected turns false and getWeight fails instead of serving the old 3.75.
        scale().close();
        List<JSONObject> events = awaitAnswers(status, 3);
        assertEquals(0, events.get(2).getInt("status"));
        assertFalse(connected());
        assertFalse(Page.call(main, "Weight", "getWeight", "{}").getBoolean("success"));
    }

    @Test
    public void aFailedLinkAnswersTheErrorAndReportsOff() throws Exception {
        grant();
        main = StartTest.startMain(null);
        String status = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onStatusChange\"}");
        // Bluetooth goes off while the link is being made: the scale's one thread is held first.
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // held lets the test wait until this blocker runs on the executor; hold keeps it there
        // until Bluetooth has been turned off.
        BluetoothScale.getInstance().executor.execute(() -> {
            held.countDown();
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        held.await();
        String call = Page.send(main, "Weight", "connect", CONNECT);
        // The link waits behind the held task: Bluetooth goes off before it is made.
        for (int i = 0; i < 500 && BluetoothScale.getInstance().executor.getQueue().isEmpty(); i++) {
            idle();
        }
        shadowOf(adapter).setEnabled(false);
        hold.countDown();
        // The link fails with this exception text, and a status 0 event follows.
        assertEquals("java.lang.Exception: Socket连接失败", Page.answer(call).getString("message"));
        List<JSONObject> events = awaitAnswers(status, 2);
        assertEquals(0, events.get(events.size() - 1).getInt("status"));
        assertFalse(connected());
    }

    @Test
    public void aRefusedPermissionAnswersAnErrorAndPointsToSettings() throws Exception {
        main = StartTest.startMain(null);
        String call = Page.send(main, "Weight", "connect", CONNECT);
        ShadowActivity.PermissionsRequest request = null;
        // No grant() here, so connect asks for permissions; the request's third entry is
        // BLUETOOTH_CONNECT and three denied results are given.
        for (int i = 0; i < 500 && request == null; i++) {
            idle();
            request = shadowOf(main).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[2]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("java.lang.Exception: 请打开蓝牙权限", Page.answer(call).getString("message"));
        idle();
        // After the refusal a dialog is left showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(connected());
    }

    @Test
    public void bluetoothLeftOffAnswersAnError() throws Exception {
        grant();
        // With the adapter off, connect starts ACTION_REQUEST_ENABLE for a result; cancelling it
        // answers the phone-Bluetooth error.
        shadowOf(adapter).setEnabled(false);
        main = StartTest.startMain(null);
        String call = Page.send(main, "Weight", "connect", CONNECT);
        ShadowActivity.IntentForResult asked = awaitStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("java.lang.Exception: 请打开手机蓝牙", Page.answer(call).getString("message"));
    }

    ShadowActivity.IntentForResult awaitStarted() throws Exception {
        ShadowActivity.IntentForResult started = null;
        // Polls up to 500 idle rounds for the next activity started for a result, and fails the
        // test if none appears.
        for (int i = 0; i < 500 && started == null; i++) {
            idle();
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        return started;
    }

    static BluetoothDevice scaleNearby(String mac, String name) {
        // A remote device with the given name, advertising BluetoothScale.SPP_UUID among its
        // services.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothScale.SPP_UUID)});
        return device;
    }

    static RecyclerView list(BluetoothScanActivity screen) throws Exception {
        idle();
        RecyclerView list = screen.findViewById(cc.dormerex.lib_weight.R.id.recyclerView);
        // Measuring and laying out at 480 by 1600 px makes the RecyclerView create its rows, so
        // getChildAt has views to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * The row showing mac, waiting until it shows the remark (empty: any).
     */
    static View row(BluetoothScanActivity screen, String mac, String remark) throws Exception {
        // Up to 300 rounds; the address must match exactly, while the remark only has to start the
        // shown text, so an empty remark matches any row.
        for (int i = 0; i < 300; i++) {
            RecyclerView list = list(screen);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                TextView address = row.findViewById(cc.dormerex.lib_weight.R.id.address_name);
                TextView shown = row.findViewById(cc.dormerex.lib_weight.R.id.remark_name);
                if (address != null && mac.equals(address.getText().toString()) && shown.getText().toString().startsWith(remark)) {
                    return row;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row for " + mac + " " + remark);
    }

    BluetoothScanActivity openScan(Intent intent, BluetoothDevice found) throws Exception {
        // Each call builds a new scan screen from the page's intent and broadcasts ACTION_FOUND
        // for the device, as the adapter would on discovery.
        BluetoothScanActivity screen = Robolectric.buildActivity(BluetoothScanActivity.class, intent).setup().get();
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        return screen;
    }

    @Test
    public void scanListsScalesWithTheirRemarksAndAnswersThePickedOne() throws Exception {
        File dir = folder.newFolder("server");
        // The backend server is started with 0 and its returned value becomes the app's server
        // address; remarks saved from the scan screen end up in dir.
        UpdatePrefs.setServerAddress(app, BackendServer.start(0, dir));
        grant();
        main = StartTest.startMain(null);
        String scan = Page.send(main, "Weight", "scan", CONNECT);
        ShadowActivity.IntentForResult started = awaitStarted();
        assertEquals(BluetoothScanActivity.class.getName(), started.intent.getComponent().getClassName());

        String found = "AA:BB:CC:DD:EE:02";
        BluetoothDevice nearby = scaleNearby(found, "XK3190-A");
        BluetoothScanActivity screen = openScan(started.intent, nearby);
        // The page's own scale heads the list under its remark.
        assertEquals("收银台", ((TextView) row(screen, MAC, "").findViewById(cc.dormerex.lib_weight.R.id.remark_name)).getText().toString());
        // The remark button opens a dialog whose positive button saves the typed remark; the row
        // then shows it and the server stores one tab-separated line of mac and remark.
        row(screen, found, "").findViewById(cc.dormerex.lib_weight.R.id.remark_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(cc.dormerex.lib_weight.R.id.remark_input)).setText("1号秤");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(screen, found, "1号秤");
        assertEquals(found + "\t1号秤", Files.readAllLines(new File(dir, "scale-remarks.tsv").toPath()).get(0));

        // A new list finds the remark on the server again; picking the scale links it.
        screen = openScan(started.intent, nearby);
        // Clicking the row body links the scale; the loop waits up to 500 rounds for the link.
        row(screen, found, "1号秤").findViewById(cc.dormerex.lib_weight.R.id.bluetooth_layout).performClick();
        for (int i = 0; i < 500 && !BluetoothScale.getInstance().isConnected(); i++) {
            idle();
        }
        // Weight lines keep coming until the scan screen finishes, up to 300 rounds of 100 ms
        // looper time plus a 20 ms sleep.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            send("+0001.20kg\r\n".repeat(5));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
        // A cancelled result is handed back, yet the answer still carries the picked mac, name and
        // remark.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        JSONObject picked = Page.answer(scan).getJSONObject("data");
        assertEquals(found, picked.getString("mac"));
        assertEquals("XK3190-A", picked.getString("name"));
        assertEquals("1号秤", picked.getString("remark"));
    }

    /** The page's scan for the ZhiQ scale, its port screen confirmed with ttyS4:9600; answers the scan's answer. */
    JSONObject chooseZhiQPort() throws Exception {
        // Type 1 opens the port screen instead of the Bluetooth scan.
        String scan = Page.send(main, "Weight", "scan", "{\"type\":1}");
        ShadowActivity.IntentForResult started = awaitStarted();
        ZqebBalanceActivity screen = Robolectric.buildActivity(ZqebBalanceActivity.class, started.intent).setup().get();
        ((EditText) screen.findViewById(R.id.port_input)).setText("ttyS4:9600");
        screen.findViewById(R.id.port_confirm).performClick();
        // The port screen's own result code and intent are passed back to main, as a finishing
        // activity would return them.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return Page.answer(scan);
    }

    @Test
    public void aZhiQScaleLinksThroughItsPortScreenAndReadsStableWeights() throws Exception {
        // ZhiQ's all-in-one scales run Android 11: the code takes its connector below API 31.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 30);
        // Brand and SDK level are both set before the screen starts.
        ShadowBuild.setBrand("ZhiQ");
        main = StartTest.startMain(null);
        String status = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onStatusChange\"}");
        assertTrue(chooseZhiQPort().getBoolean("success"));
        // One second of looper time lets the link's posted steps run before status events 1 and 2
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<JSONObject> events = awaitAnswers(status, 2);
        assertEquals(1, events.get(0).getInt("status"));
        assertEquals(2, events.get(1).getInt("status"));
        assertTrue(Page.call(main, "Weight", "isConnected", "{\"type\":1}").getJSONObject("data").getBoolean("value"));

        // A first argument of 0 gives a reading taken as gross 1.250 and tare 0.250; net 1.0 is
        // 1.250 - 0.250, given without the inputs' trailing zeros.
        zqebsdk.place("0", "1.250", "0.250");
        JSONObject weight = null;
        // Polls up to 100 times, 20 ms apart, until getWeight succeeds.
        for (int i = 0; i < 100 && (weight == null || !weight.getBoolean("success")); i++) {
            Thread.sleep(20);
            weight = Page.call(main, "Weight", "getWeight", "{\"type\":1}");
        }
        weight = weight.getJSONObject("data");
        assertEquals("1.250", weight.getString("grossValue"));
        assertEquals("0.250", weight.getString("tareValue"));
        assertEquals("1.0", weight.getString("netValue"));
        assertEquals(1, weight.getInt("type"));
        // An unsteady plate changes nothing.
        zqebsdk.place("1", "2.000", "0.250");
        // After 300 ms the reading with gross 2.000 has not replaced 1.250.
        Thread.sleep(300);
        assertEquals("1.250", Page.call(main, "Weight", "getWeight", "{\"type\":1}").getJSONObject("data").getString("grossValue"));

        // Disconnect adds a third status event, 0.
        Page.call(main, "Weight", "disconnect", "{\"type\":1}");
        assertEquals(0, awaitAnswers(status, 3).get(2).getInt("status"));
        assertFalse(Page.call(main, "Weight", "isConnected", "{\"type\":1}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void choosingAPortWhileTheZhiQScaleIsLinkedLinksItAgain() throws Exception {
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 30);
        ShadowBuild.setBrand("ZhiQ");
        main = StartTest.startMain(null);
        String status = Page.send(main, "Weight", "addListener", "{\"eventName\":\"onStatusChange\"}");
        // The second pick is made while linked and must link again, so the fourth status event is
        // 2 and the scale reports connected.
        for (int pick = 1; pick <= 2; pick++) {
            chooseZhiQPort();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(2, awaitAnswers(status, 4).get(3).getInt("status"));
        assertTrue(Page.call(main, "Weight", "isConnected", "{\"type\":1}").getJSONObject("data").getBoolean("value"));
    }
}
