/*
 * Robolectric tests drive the app's QrCode page module against four kinds of scanner: a USB CDC
 * serial device, the SunmiScanner bound service, HID input devices and the camera scan screen.
 * Each test starts MainActivity, registers listeners or sends calls through Page, then plays a
 * device event with Robolectric shadows and reads the app's replies from the scripts
 * ScriptRecorder captured. Replies arrive asynchronously, so the helpers event, answers and settle
 * idle the main looper with short sleeps until a result shows up. reset and releaseScanners clear
 * static scanner and recorder state before and after every test, so connections and scripts from
 * one test do not carry into the next.
 */
package cc.dormerex.secretary.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.InputDevice;

import com.alipay.android.phone.scancode.export.adapter.ScanActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.tallavia.HidScanner;
import app.tallavia.SunmiScanner;
import app.tallavia.TallaViaManager;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.usb.UsbEntryActivity;
import cc.dormerex.lib_webview.WebViewHost;
import scanner.IScanInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, UsbRecorder.class})
public class ScanTest {
    @Before
    public void reset() {
        // Running the teardown here too means each test starts from released scanners, even when
        // the test before it ran in another class.
        releaseScanners();
        // Cleared so answers() sees only scripts this test caused; otherwise an event left by an
        // earlier test could satisfy event() at index 0.
        ScriptRecorder.SCRIPTS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        // Nulled so a test can assert afterwards that the app opened no USB connection at all.
        UsbRecorder.last = null;
    }

    @After
    public void releaseScanners() {
        // The scanners keep process-wide state, and each test (of any class) has a new application.
        TallaViaManager.referenceCount = 0;
        TallaViaManager.release();
        HidScanner.release();
        SunmiScanner.refCount = 0;
        // unbindService runs before the context and connection fields are nulled, while they still
        // hold this test's values.
        SunmiScanner.unbindService();
        SunmiScanner.appContext = null;
        SunmiScanner.serviceConnection = null;
        SunmiScanner.scannerService = null;
    }

    // ---- USB serial scanner ----

    @Test
    public void usbScannerConnectsSendsCodesAndDisconnects() throws Exception {
        // The permitted CDC device is attached before MainActivity starts, so the usbConnect call
        // below finds it already present.
        attach(cdcDevice(0x1eab, 0x2406), true);
        MainActivity main = StartTest.startMain(null);
        String scans = listen(main, "onScanResult");
        String gone = listen(main, "onDeviceDisconnected");

        // After a successful usbConnect, UsbRecorder.last holds the connection the app opened,
        // which the next write feeds.
        assertTrue(Page.call(main, "QrCode", "usbConnect", "{}").getJSONObject("data").getBoolean("connected"));
        // The scanner's endpoint takes 16-byte packets; Robolectric completes a read on a full one.
        shadowOf(UsbRecorder.last).writeIncomingData("16901234567899\r\n".getBytes(StandardCharsets.US_ASCII));
        // event() polls because the read result reaches the page only after the main looper runs.
        JSONObject scan = event(scans, 0);
        assertEquals("16901234567899", scan.getString("value"));
        assertEquals("usb_cdc_scanner", scan.getString("source"));
        assertEquals("usb", scan.getString("type"));

        // A successful disconnect must also raise onDeviceDisconnected with deviceType usb_cdc and
        // leave isUsbConnected false.
        assertTrue(Page.call(main, "QrCode", "usbDisconnect", "{}").getBoolean("success"));
        assertEquals("usb_cdc", event(gone, 0).getString("deviceType"));
        assertFalse(Page.call(main, "QrCode", "isUsbConnected", "{}").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void belowAndroid13AnotherAppCannotSendScans() throws Exception {
        // Forces the pre-Android 13 branch, where the receiver's export setting cannot be passed
        // at registration time.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 30);
        MainActivity main = StartTest.startMain(null);
        String scans = listen(main, "onScanResult");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        // Installing the package lets createPackageContext succeed, so the first broadcast comes
        // from another app's context.
        shadowOf(app().getPackageManager()).installPackage(other);
        app().createPackageContext("com.other.app", 0).sendBroadcast(
                new Intent("cc.dormerex.secretary.USB_SCAN_RESULT").putExtra("data", "FORGED"));
        // Exactly one answer carrying this code proves the earlier broadcast from the other
        // package reached no listener.
        app().sendBroadcast(new Intent("cc.dormerex.secretary.USB_SCAN_RESULT").putExtra("data", "6901234567899"));
        assertEquals("6901234567899", event(scans, 0).getString("value"));
        assertEquals(1, answers(scans).size());
    }

    @Test
    public void usbEntryScreenConnectsAPluggedScanner() throws Exception {
        MainActivity main = StartTest.startMain(null);
        assertFalse(Page.call(main, "QrCode", "isUsbConnected", "{}").getJSONObject("data").getBoolean("connected"));
        UsbDevice device = cdcDevice(0x1eab, 0x2406);
        attach(device, true);
        // Launched with the same attach intent the system would send; the screen connects the
        // device and then finishes at once.
        UsbEntryActivity entry = Robolectric.buildActivity(UsbEntryActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(Page.call(main, "QrCode", "isUsbConnected", "{}").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void usbScannerWithoutPermissionConnectsOnceGranted() throws Exception {
        // Not the listed VID/PID: any device with a CDC interface counts as a scanner.
        UsbDevice device = cdcDevice(0x0483, 0x5740);
        // Attached without permission, so usbConnect cannot open the device and isUsbAvailable
        // reports false.
        attach(device, false);
        MainActivity main = StartTest.startMain(null);
        String connected = listen(main, "onDeviceConnected");
        assertFalse(Page.call(main, "QrCode", "usbConnect", "{}").getJSONObject("data").getBoolean("connected"));
        assertFalse(Page.call(main, "QrCode", "isUsbAvailable", "{}").getJSONObject("data").getBoolean("available"));

        // A refusal leaves it unconnected.
        permissionAnswer(device, false);
        assertFalse(TallaViaManager.isConnected());

        // Re-attached as permitted so the shadow UsbManager reports access by the time the grant
        // broadcast is handled.
        attach(device, true);
        // The grant makes the app connect, which raises onDeviceConnected with the device's path
        // as deviceName.
        permissionAnswer(device, true);
        JSONObject event = event(connected, 0);
        assertEquals("usb_cdc", event.getString("deviceType"));
        assertEquals(device.getDeviceName(), event.getString("deviceName"));
        assertTrue(Page.call(main, "QrCode", "isUsbAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void usbDevicesWithoutCdcInterfaceAreNotScanners() throws Exception {
        // An HID-class interface with no endpoints; since the device has no CDC interface,
        // usbConnect must not open any connection.
        UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 1, 1);
        hid.setEndpoints(new Parcelable[0]);
        attach(device(0x046d, 0xc31c, hid), true);
        MainActivity main = StartTest.startMain(null);
        assertFalse(Page.call(main, "QrCode", "usbConnect", "{}").getJSONObject("data").getBoolean("connected"));
        assertEquals(null, UsbRecorder.last);
    }

    @Test
    public void blankSerialReadsGiveNoScan() throws Exception {
        attach(cdcDevice(0x1eab, 0x2406), true);
        MainActivity main = StartTest.startMain(null);
        String scans = listen(main, "onScanResult");
        // Fourteen spaces plus CR LF fill one 16-byte packet with nothing but blanks, which must
        // produce no scan.
        shadowOf(UsbRecorder.last).writeIncomingData("              \r\n".getBytes(StandardCharsets.US_ASCII));
        // Two spaces, thirteen digits and a lone CR are again 16 bytes; the leading spaces are
        // trimmed and CR alone ends the line.
        shadowOf(UsbRecorder.last).writeIncomingData("  6901234567892\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals("6901234567892", event(scans, 0).getString("value"));
        // A count of one shows the blank packet produced no event of its own.
        assertEquals(1, answers(scans).size());
    }

    // ---- Sunmi scanner ----

    @Test
    public void sunmiScannerScansAndStops() throws Exception {
        // The brand check gates Sunmi availability; otherBrandsHaveNoSunmiScanner shows the
        // default brand gives none.
        ShadowBuild.setBrand("SUNMI");
        SunmiDevice sunmi = new SunmiDevice();
        // Binding with this intent is answered with SunmiDevice as the binder, so the app talks to
        // the counting stub.
        Intent bind = new Intent("com.sunmi.scanner.IScanInterface").setPackage("com.sunmi.scanner");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.sunmi.scanner", "com.sunmi.scanner.ScannerService"), sunmi);
        MainActivity main = StartTest.startMain(null);
        String scans = listen(main, "onScanResult");
        assertTrue(Page.call(main, "QrCode", "isSunmiAvailable", "{}").getJSONObject("data").getBoolean("available"));

        // sunmiScan calls the stub's scan, which broadcasts the code; source matches value because
        // source_byte holds the same digits.
        assertTrue(Page.call(main, "QrCode", "sunmiScan", "{}").getBoolean("success"));
        assertEquals(1, sunmi.scans);
        JSONObject scan = event(scans, 0);
        assertEquals("6901234567892", scan.getString("value"));
        assertEquals("6901234567892", scan.getString("source"));
        assertEquals("sunmi", scan.getString("type"));

        assertTrue(Page.call(main, "QrCode", "sunmiStop", "{}").getBoolean("success"));
        // The stop call must reach the bound service exactly once.
        assertEquals(1, sunmi.stops);
    }

    @Test
    public void otherBrandsHaveNoSunmiScanner() throws Exception {
        MainActivity main = StartTest.startMain(null);
        assertFalse(Page.call(main, "QrCode", "isSunmiAvailable", "{}").getJSONObject("data").getBoolean("available"));
        JSONObject scan = Page.call(main, "QrCode", "sunmiScan", "{}");
        assertFalse(scan.getBoolean("success"));
        assertEquals("暂不支持商米红外扫码器", scan.getString("message"));
    }

    // ---- HID scanner ----

    @Test
    public void hidScannerPlugAndUnplugAreReported() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String connected = listen(main, "onDeviceConnected");
        String gone = listen(main, "onDeviceDisconnected");
        // A keyboard whose name and product id 0x7008 mark it as a scanner; it is announced as
        // plugged, then removed by the empty call below.
        InputDevice scanner = keyboard(7, "Honeywell Scanner", 0x7008);
        inputDevices(scanner);
        JSONObject event = event(connected, 0);
        assertEquals("usb_hid", event.getString("deviceType"));
        assertEquals("Honeywell Scanner", event.getString("deviceName"));
        inputDevices();
        assertEquals("usb_hid", event(gone, 0).getString("deviceType"));
    }

    @Test
    public void otherInputDevicesAreNotScanners() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String connected = listen(main, "onDeviceConnected");
        String gone = listen(main, "onDeviceDisconnected");
        // A fingerprint module with a scanner's product id, and a keyboard with an unknown one.
        inputDevices(keyboard(7, "USB Fingerprint", 0x7008), keyboard(8, "USB Keyboard", 0x0101));
        inputDevices();
        // Gives any wrongly sent event time to arrive before the counts are checked as zero.
        settle();
        assertEquals(0, answers(connected).size());
        assertEquals(0, answers(gone).size());
    }

    // ---- Camera scanner ----

    @Test
    public void cameraScanAnswersTheCodeSeen() throws Exception {
        // With CAMERA already granted and a back camera present, the scan opens the scanner screen
        // without a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        MainActivity main = StartTest.startMain(null);
        String scan = Page.send(main, "QrCode", "scan", "{}");
        ScanActivity scanner = openScanner(main);
        scanner.see("https://shop.company.example/p/42");
        JSONObject answer = Page.answer(scan);
        assertEquals("https://shop.company.example/p/42", answer.getJSONObject("data").getString("value"));
        // The scanner screen closes itself once it has answered.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cameraScanCancelledAnswersAnError() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        MainActivity main = StartTest.startMain(null);
        String scan = Page.send(main, "QrCode", "scan", "{}");
        ScanActivity scanner = openScanner(main);
        // Backing out cancels the scan; the page gets a failure carrying the cancel message.
        scanner.onBackPressed();
        JSONObject answer = Page.answer(scan);
        assertFalse(answer.getBoolean("success"));
        assertEquals("取消扫码", answer.getString("message"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cameraScanWithoutCameraAnswersAnError() throws Exception {
        // No camera is added, so the scanner screen opens but fails, answers an error and
        // finishes.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = StartTest.startMain(null);
        String scan = Page.send(main, "QrCode", "scan", "{}");
        ScanActivity scanner = openScanner(main);
        JSONObject answer = Page.answer(scan);
        assertFalse(answer.getBoolean("success"));
        assertEquals("扫码失败", answer.getString("message"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cameraScanWithPermissionDeniedAnswersAnError() throws Exception {
        // CAMERA is not granted here, so the scan call must first request it.
        addBackCamera();
        MainActivity main = StartTest.startMain(null);
        String scan = Page.send(main, "QrCode", "scan", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // Polls up to 500 times at 10 ms for the permission request, which the app makes after the
        // looper runs.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Delivers a denial as the system would, through the activity's result callback.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject answer = Page.answer(scan);
        assertFalse(answer.getBoolean("success"));
        assertEquals("User denied permission", answer.getString("message"));
        // Drains every started activity; none may be the scanner screen after a denial.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains(ScanActivity.class.getName()));
        }
    }

    // ---- plays the devices and the page ----

    /** The Sunmi scan service: scan reads a code and sends it as the service's broadcast. */
    static class SunmiDevice extends IScanInterface.Stub {
        /**
         * Number of scan() calls the app made; the Sunmi test expects exactly one.
         */
        int scans;
        /**
         * Number of stop() calls the app made.
         */
        int stops;

        @Override
        public void scan() {
            scans++;
            // Broadcasts the code as both text and bytes, under the action the app's Sunmi
            // receiver listens for.
            app().sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
                    .putExtra("data", "6901234567892")
                    .putExtra("source_byte", "6901234567892".getBytes(StandardCharsets.US_ASCII)));
        }

        @Override
        public void stop() {
            stops++;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    // Adds the device, or updates its permission flag if already known, which is how
    // usbScannerWithoutPermissionConnectsOnceGranted later grants access.
    static void attach(UsbDevice device, boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
    }

    /** The system's answer to the app's USB permission request. */
    static void permissionAnswer(UsbDevice device, boolean granted) {
        // Addressed to the app's own package under its permission action, then the looper is idled
        // so the receiver runs before the caller checks state.
        app().sendBroadcast(new Intent("cc.dormerex.secretary.USB_PERMISSION").setPackage(app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbDevice cdcDevice(int vendorId, int productId) {
        // CDC control interface with one interrupt IN endpoint; the data interface below has bulk
        // IN 0x81 and OUT 0x02, each with 16-byte packets, matching the 16-byte writes in the
        // tests.
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0)});
        return device(vendorId, productId, control, data);
    }

    static UsbDevice device(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        // The device path ends in the product id's low byte in decimal: 0x2406 gives 6, so
        // "/dev/bus/usb/001/06", and 0x5740 gives 64, so "/dev/bus/usb/001/064".
        return new UsbDevice.Builder("/dev/bus/usb/001/0" + (productId & 0xff), vendorId, productId, 0, 0, 0,
                "maker", "product", "1.0", new UsbConfiguration[]{configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    // Answers the serial lookup with the same serial the builder was given.
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    // Marked as a keyboard source, so the app sees it as a key input device.
    static InputDevice keyboard(int id, String name, int productId) {
        return new InputDevice.Builder().setId(id).setName(name).setProductId(productId)
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
    }

    /**
     * What the input service announces: the devices now present, beside the built-in virtual
     * keyboard that is always there.
     */
    static void inputDevices(InputDevice... present) {
        // InputManagerGlobal keeps the input device cache that the input service's change notice
        // updates.
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(ScanTest.class.getClassLoader(), "android.hardware.input.InputManagerGlobal"), "getInstance");
        SparseArray<InputDevice> devices = ReflectionHelpers.getField(global, "mInputDevices");
        // The virtual keyboard with id -1 stays cached, so every announcement includes it.
        devices.put(-1, keyboard(-1, "Virtual", 0));
        // The array holds id and generation pairs, with generations left 0; two present devices
        // give [-1, 0, 7, 0, 8, 0].
        int[] ids = new int[2 + 2 * present.length];
        ids[0] = -1;
        for (int i = 0; i < present.length; i++) {
            ids[2 + 2 * i] = present[i].getId();
        }
        // The change is announced first and the built devices are cached after it, so later
        // lookups by id return exactly these objects.
        ReflectionHelpers.callInstanceMethod(global, "onInputDevicesChanged", ClassParameter.from(int[].class, ids));
        for (InputDevice device : present) {
            devices.put(device.getId(), device);
        }
    }

    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as facing back, which is what the scan flow looks for.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The scanner screen the scan call opened, shown. */
    static ScanActivity openScanner(MainActivity main) throws Exception {
        Intent started = null;
        // Polls up to 500 times at 10 ms for the activity the scan call started.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(main).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        // Builds and shows the scanner screen from the exact intent the app started it with.
        return Robolectric.buildActivity(ScanActivity.class, started).setup().get();
    }

    static String listen(MainActivity main, String eventName) throws Exception {
        // The returned callback id is the one every later event for this listener is sent under;
        // settle lets the registration finish first.
        String callbackId = Page.send(main, "QrCode", "addListener", new JSONObject().put("eventName", eventName).toString());
        settle();
        return callbackId;
    }

    /** Every answer the app sent for callbackId so far. */
    static List<JSONObject> answers(String callbackId) throws Exception {
        // Scripts look like JS_RESULT("id", {...}); dropping this prefix and the final ")" leaves
        // the JSON, whose data object is kept.
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        List<JSONObject> found = new ArrayList<>();
        for (String script : ScriptRecorder.SCRIPTS) {
            if (script.startsWith(prefix)) {
                found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)).getJSONObject("data"));
            }
        }
        return found;
    }

    /** The index-th event sent to the listener callbackId, waiting up to five seconds for it. */
    static JSONObject event(String callbackId, int index) throws Exception {
        // Each pass runs pending main-thread work before checking, so events queued by the app are
        // delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> found = answers(callbackId);
            if (found.size() > index) {
                return found.get(index);
            }
            Thread.sleep(10);
        }
        // Names the index and id in the failure, so a missing event shows which listener stayed
        // silent.
        throw new AssertionError("no event " + index + " for " + callbackId);
    }

    static void settle() throws Exception {
        // Twenty idle passes with 10 ms sleeps give about 200 ms for queued work to run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
