/*
 * Exercises the Printer plugin through the page bridge: connect, print, writeData, scan,
 * checkCommand and the location calls, for classic (type 1) and BLE (type 0) printers. setUp
 * resets the process-wide PrinterManager2 and BluetoothLink socket and starts a BackendServer with
 * a remark file. It also switches on Bluetooth and location, grants the permissions, registers one
 * printer device and starts a FakePrinter, which records the bytes sent and answers status
 * queries. waitFor and printed poll the main looper while those threads work. answers counts
 * callback scripts to show that a job answered only once.
 */
package cc.dormerex.secretary.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.update.UpdatePrefs;
import cc.dormerex.lib_print.R;
import cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.lib_webview.WebViewHost;
import printer.link.BluetoothLink;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class PrinterTest {
    /**
     * The one registered printer; the remark line written in setUp and the scanner's broadcast
     * both use this address.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Granted in setUp and denied together by the permission test, which then refuses whatever the
     * app asks for.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    FakePrinter printer;

    @Before
    public void setUp() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        // A static field, so it is set before every startMain.
        MainActivity.baseUrl = "https://www.company.example";
        // The connection and its socket are process-wide.
        printer2.PrinterManager2.instance = null;
        BluetoothLink.socket = null;
        app = RuntimeEnvironment.getApplication();
        File dir = folder.getRoot();
        // One tab-separated line pairing MAC with the remark Counter; the scan test expects that
        // remark both in the list and in the answer.
        Files.write(new File(dir, "printer-remarks.tsv").toPath(), (MAC + "\tCounter\n").getBytes(StandardCharsets.UTF_8));
        // The server serves from the temporary folder, and the address it returns is saved as the
        // app's server address through UpdatePrefs.
        UpdatePrefs.setServerAddress(app, BackendServer.start(0, dir));
        // Bluetooth, the location feature and the location service are on by default; tests that
        // need otherwise change them after setUp.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // An imaging-class device named XP-58 at MAC, which the scan and classic connect tests
        // work against.
        device(MAC, "XP-58", BluetoothClass.Device.Major.IMAGING);
        // Started last, after the socket was reset, so it only ever sees sockets this test's app
        // opens.
        printer = new FakePrinter();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the thread before disconnect keeps it from polling a socket that is being
        // closed; the server stops last.
        printer.end();
        printer2.PrinterManager2.getInstance().disconnect();
        BackendServer.stop();
    }

    static BluetoothDevice device(String mac, String name, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor, so reflection builds one from the major class
        // value.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, major)));
        return device;
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 500 tries of 10 ms, about 5 s, idling the main looper before each check. A null or
        // Boolean.FALSE result means not yet, so the same helper waits on conditions and on
        // objects: a check that returns true ends the wait and returns TRUE.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** What the printer got, once it has at least count bytes. */
    byte[] printed(int count) throws Exception {
        // Returns once at least count bytes have arrived; the copy may hold more if the printer
        // got more.
        return waitFor(() -> printer.received().length >= count ? printer.received() : null);
    }

    static int answers(String callbackId) {
        // JSONObject.quote renders the id as a JSON string literal, so only scripts that start
        // with a JS_RESULT call for exactly this id are counted.
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        int count = 0;
        for (String script : ScriptRecorder.SCRIPTS) {
            if (script.startsWith(prefix)) count++;
        }
        return count;
    }

    @Test
    public void scanListsFoundPrintersWithRemarksAndAnswersTheChosenOne() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Type 1 scans for classic printers by launching BluetoothScannerActivity for a result.
        String callbackId = Page.send(main, "Printer", "scan", "{\"type\":1}");
        ShadowActivity.IntentForResult request = waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(BluetoothScannerActivity.class.getName(), request.intent.getComponent().getClassName());

        // Robolectric does not run a launched activity by itself, so the scanner is built by hand
        // from the launched intent.
        BluetoothScannerActivity scanner = Robolectric.buildActivity(BluetoothScannerActivity.class, request.intent).setup().get();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)));
        // The remark comes from the server once discovery pauses.
        waitFor(() -> scanner.adapter.remarks.containsKey(MAC));
        // Gives the list time to lay out the row with its remark before the child view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = scanner.findViewById(R.id.recyclerView);
        View item = list.getChildAt(0);
        // The name and the remark are joined with full-width parentheses.
        assertEquals("XP-58（Counter）", ((TextView) item.findViewById(R.id.textViewName)).getText().toString());

        item.performClick();
        // Each pass advances the clock by 200 ms inside the check, since the scanner only finishes
        // after timed steps that follow the click.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return scanner.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Passes the scanner's own result back to the main activity, whose result handler answers
        // the scan callback.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        JSONObject answer = Page.answer(callbackId).getJSONObject("data");
        assertEquals(MAC, answer.getString("mac"));
        assertEquals("XP-58", answer.getString("name"));
        assertEquals("Counter", answer.getString("remark"));
        assertEquals(0, answer.getInt("command"));
        // The scanner only identifies the printer: the link is closed again.
        assertFalse(printer2.PrinterManager2.getInstance().isConnected());
    }

    @Test
    public void aClassicScanListsAPrinterNamedDeviceThatReportsNoImagingClass() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Page.send(main, "Printer", "scan", "{\"type\":1}");
        ShadowActivity.IntentForResult request = waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        BluetoothScannerActivity scanner = Robolectric.buildActivity(BluetoothScannerActivity.class, request.intent).setup().get();
        // Uncategorized class but a printer's name: the classic scan is expected to list it
        // anyway, giving one item.
        BluetoothDevice gp = device("66:77:88:99:AA:BB", "GP-58", BluetoothClass.Device.Major.UNCATEGORIZED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gp));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner.adapter.getItemCount());
    }

    @Test
    public void connectReportsStatusAndDisconnectEndsIt() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Connect answers only once the link is up, so the status can be asked for right away.
        JSONObject connect = Page.call(main, "Printer", "connect", "{\"type\":1,\"mac\":\"" + MAC + "\"}");
        assertTrue(connect.getJSONObject("data").getBoolean("status"));
        assertEquals("CONNECTED", Page.call(main, "Printer", "getConnectionStatus", "{\"type\":1}").getJSONObject("data").getString("status"));

        // Sent without waiting for its answer; the test polls the manager until the link is down,
        // and the status then reads UNKNOWN.
        Page.send(main, "Printer", "disconnect", "{\"type\":1}");
        waitFor(() -> !printer2.PrinterManager2.getInstance().isConnected());
        assertEquals("UNKNOWN", Page.call(main, "Printer", "getConnectionStatus", "{\"type\":1}").getJSONObject("data").getString("status"));
    }

    @Test
    public void printSendsTheDecodedContentAsGb18030() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String text = "收银小票\n";
        // print connects by itself from mac, with no connect call first. content is UTF-8 text in
        // base64, and with covertGBK the printer must get the GB18030 bytes, which differ from the
        // UTF-8 ones for these characters.
        JSONObject print = Page.call(main, "Printer", "print", new JSONObject().put("type", 1).put("mac", MAC)
                .put("content", base64(text.getBytes(StandardCharsets.UTF_8))).put("command", 0)
                .put("covertGBK", true).toString());
        assertTrue(print.getJSONObject("data").getBoolean("value"));
        byte[] gbk = text.getBytes("GB18030");
        assertArrayEquals(gbk, printed(gbk.length));
    }

    @Test
    public void writeDataSendsTheRawBytes() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Page.call(main, "Printer", "connect", "{\"type\":1,\"mac\":\"" + MAC + "\"}");
        // ESC @ (initialise), "OK", LF, GS V 1 (cut)
        byte[] raw = {0x1B, 0x40, 'O', 'K', 0x0A, 0x1D, 0x56, 0x01};
        // writeData carries no mac, so it uses the link made by connect above, and the bytes must
        // arrive unchanged.
        JSONObject write = Page.call(main, "Printer", "writeData", "{\"type\":1,\"data\":\"" + base64(raw) + "\"}");
        assertTrue(write.getJSONObject("data").getBoolean("status"));
        assertArrayEquals(raw, printed(raw.length));
    }

    @Test
    public void locationServiceAndCommandAnswerAsTheCodeSays() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // providerEnabled follows the LocationManager setting and is read afresh on each call.
        assertTrue(Page.call(main, "Printer", "getLocationService", "{}").getJSONObject("data").getBoolean("providerEnabled"));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(Page.call(main, "Printer", "getLocationService", "{}").getJSONObject("data").getBoolean("providerEnabled"));

        Page.send(main, "Printer", "openLocationService", "{}");
        // openLocationService is expected to start the system location settings screen.
        Intent settings = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Page.call(main, "Printer", "connect", "{\"type\":1,\"mac\":\"" + MAC + "\"}");
        // The printer answers the ESC status query first.
        assertEquals("ESC", Page.call(main, "Printer", "checkCommand", "{\"type\":1}").getJSONObject("data").getString("command"));
    }

    @Test
    public void checkCommandOnAPrinterThatAnswersNoQueryAnswersNoCommand() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Page.call(main, "Printer", "connect", "{\"type\":1,\"mac\":\"" + MAC + "\"}");
        // From here the thread still reads what is sent but answers no status byte.
        printer.answering = false;
        // lets a status byte already on its way arrive before the queries start
        Thread.sleep(300);
        String callbackId = Page.send(main, "Printer", "checkCommand", "{\"type\":1}");
        // Each of the four status queries waits 2 s for an answer.
        for (int i = 0; i < 150 && answers(callbackId) == 0; i++) {
            // Each try idles and sleeps 100 ms, up to 150 tries or 15 s, which covers four 2 s
            // waits (8 s); the loop stops as soon as an answer is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        JSONObject answer = Page.answer(callbackId);
        // Finding no command is still a success, with data.command null.
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").isNull("command"));
    }

    @Test
    public void checkCommandWithAnUnknownTypeAnswersOnceWithTheError() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Type 9 is neither 0 nor 1, so checkCommand fails at once with its message.
        String callbackId = Page.send(main, "Printer", "checkCommand", "{\"type\":9}");
        JSONObject answer = Page.answer(callbackId);
        assertFalse(answer.getBoolean("success"));
        assertEquals("请传入正确的打印机类型", answer.getString("message"));
        // A later round trip gives any second answer for the first id time to be recorded before
        // counting.
        Page.call(main, "Printer", "getLocationService", "{}");
        assertEquals(1, answers(callbackId));
    }

    @Test
    public void emptyContentIsRefusedBeforeAnyConnect() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // An empty content string is refused first, so no socket is ever opened.
        JSONObject print = Page.call(main, "Printer", "print", "{\"type\":1,\"mac\":\"" + MAC + "\",\"content\":\"\"}");
        assertFalse(print.getBoolean("success"));
        assertEquals("请传入打印内容", print.getString("message"));
        assertEquals(null, BluetoothLink.socket);
    }

    @Test
    public void writeDataWithNoPrinterConnectedAnswersFalse() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // With no connect before writeData, status is false and nothing reaches the printer.
        JSONObject write = Page.call(main, "Printer", "writeData", "{\"type\":1,\"data\":\"" + base64(new byte[]{0x1B, 0x40}) + "\"}");
        assertFalse(write.getJSONObject("data").getBoolean("status"));
        assertEquals(0, printer.received().length);
    }

    @Test
    public void aSecondPrintWhileOneWaitsAnswersFalseAndARefusedPermissionFailsTheFirst() throws Exception {
        // With every Bluetooth permission denied, the first print stops at the permission request
        // and stays pending.
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity main = StartTest.startMain(null);
        String job = new JSONObject().put("type", 1).put("mac", MAC).put("content", base64("A\n".getBytes())).toString();
        String first = Page.send(main, "Printer", "print", job);
        waitFor(() -> shadowOf(main).getLastRequestedPermission());
        // A second print while the first waits is answered at once with value false rather than
        // queued.
        assertFalse(Page.call(main, "Printer", "print", job).getJSONObject("data").getBoolean("value"));

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Denies each permission that was asked for, whatever the plugin requested, one result per
        // entry.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        JSONObject answer = Page.answer(first);
        assertFalse(answer.getBoolean("success"));
        // The pending first job fails with the permission message, and no socket was made.
        assertEquals("请打开蓝牙权限", answer.getString("message"));
        assertEquals(null, BluetoothLink.socket);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageJobGoesOutAsAnEscPosRasterImage() throws Exception {
        // A solid black 10x2 PNG; command 1 makes the job go out as an image.
        Bitmap black = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.PNG, 100, png);
        MainActivity main = StartTest.startMain(null);
        JSONObject print = Page.call(main, "Printer", "print", new JSONObject().put("type", 1).put("mac", MAC)
                .put("content", base64(png.toByteArray())).put("command", 1).toString());
        assertTrue(print.getJSONObject("data").getBoolean("value"));

        // 570 dots wide is 72 bytes a row; 10x2 scaled to 570 is 114 rows.
        byte[] sent = printed(11 + 72 * 114);
        // 11 header bytes, then 72 x 114 = 8208 raster bytes. The header is ESC 3, which sets line
        // spacing, then GS v 0 with mode 0, the width of 72 and the height of 114, each given as a
        // low byte then a high byte.
        assertArrayEquals(new byte[]{0x1B, 0x33, 0x14, 0x1D, 0x76, 0x30, 0x00, 72, 0, 114, 0},
                Arrays.copyOf(sent, 11));
        byte[] firstRow = Arrays.copyOfRange(sent, 11, 11 + 72);
        // The first 71 bytes cover dots 0 to 567, all black, so each one is 0xFF.
        for (int i = 0; i < 71; i++) assertEquals((byte) 0xFF, firstRow[i]);
        // dots 568 and 569 are the picture's last; the row's padding stays paper.
        assertEquals((byte) 0xC0, firstRow[71]);
    }

    @Test
    public void aBlePrinterStopsAtServiceDiscoveryAsItsUuidsAreBlank() throws Exception {
        // BLE support is turned on so that type 0 takes the GATT path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = StartTest.startMain(null);
        String callbackId = Page.send(main, "Printer", "connect", "{\"type\":0,\"mac\":\"" + MAC + "\"}");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Waits until the plugin has opened a GATT connection to the device before giving it a
        // service.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        android.bluetooth.BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A write-only characteristic: the port needs a notify one it can only find by its blank UUID.
        android.bluetooth.BluetoothGattService service = new android.bluetooth.BluetoothGattService(
                java.util.UUID.randomUUID(), android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new android.bluetooth.BluetoothGattCharacteristic(java.util.UUID.randomUUID(),
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE, android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets service discovery find only this service, and the connect
        // then fails with the restart message.
        shadowOf(gatt).notifyConnection(MAC);
        JSONObject answer = Page.answer(callbackId);
        assertFalse(answer.getBoolean("success"));
        assertEquals("连接失败，请重启打印机", answer.getString("message"));
    }
}
