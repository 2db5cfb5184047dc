/*
 * Tests the Wi-Fi printer setup for type 2. A scan call through the page answers an error and
 * starts WirelessPrinterSettingsActivity. That screen lists nearby networks and, once one is
 * picked and given a password, sends both to the printer's setup address. A local ServerSocket
 * plays that address, stored in prefs under HOTSPOT, and the shadow WifiManager supplies fixed
 * scan results. The tests check the listed SSIDs, the bytes the socket receives, the toasts shown,
 * and that a refused permission starts no settings screen.
 */
package cc.dormerex.secretary.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cc.dormerex.lib_print.R;
import cc.dormerex.lib_print.printer.wifi.WirelessPrinterSettingsActivity;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class WifiPrinterSetupTest {
    /**
     * The permissions the tests grant or deny together before starting the activity.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION};
    Application context;
    ServerSocket hotspot;

    @Before
    public void setUp() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        context = RuntimeEnvironment.getApplication();
        // The printer's setup port: a listener on this machine, which the setting points at.
        hotspot = new ServerSocket(0);
        // The listener was bound to port 0, which takes any free port, so the setting gets
        // loopback plus that port. tearDown closes the listener.
        PrefsUtil.put(context, WirelessPrinterSettingsActivity.HOTSPOT, "127.0.0.1:" + hotspot.getLocalPort());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 2437 and 2412 MHz are 2.4 GHz channels and 5180 MHz is a 5 GHz channel. The third
        // network shares the 2.4 GHz band but has no name.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Shop-2G", 2437), network("Shop-5G", 5180), network("", 2412)));
    }

    @After
    public void tearDown() throws Exception {
        hotspot.close();
    }

    static ScanResult network(String ssid, int frequency) {
        // Only SSID and frequency are set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        return result;
    }

    /** The scan call through the page; the settings screen it opens, with the scan's results in. */
    WirelessPrinterSettingsActivity openSettings(MainActivity main) throws Exception {
        JSONObject scan = Page.call(main, "Printer", "scan", "{\"type\":2}");
        // The Wi-Fi scan chooses no printer: it always answers the error.
        assertFalse(scan.getBoolean("success"));
        // Polls until the start of the settings screen has been recorded by the shadow activity.
        Intent intent = PrinterTest.waitFor(() -> shadowOf(main).getNextStartedActivity());
        // Built from the recorded intent, because Robolectric records started activities but does
        // not launch them.
        WirelessPrinterSettingsActivity settings = Robolectric.buildActivity(WirelessPrinterSettingsActivity.class, intent).setup().get();
        // Sent after setup and delivered by the idle below, so the screen receives the
        // scan-results event once it is created.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the listed network and confirms the password in the dialog. */
    static void choose(WirelessPrinterSettingsActivity settings, int row, String password) {
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        // Rows are child views in adapter order, so row 0 is the first listed SSID.
        list.getChildAt(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupListsTheNearbySsidsAndSendsTheChosenOneToThePrinter() throws Exception {
        shadowOf(context).grantPermissions(PERMISSIONS);
        MainActivity main = StartTest.startMain(null);
        WirelessPrinterSettingsActivity settings = openSettings(main);
        // Only named 2.4 GHz networks: the printer joins no other.
        assertEquals(Arrays.asList("Shop-2G"), settings.adapter.items);
        // The list shows the adapter's single item in row 0.
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        assertEquals("Shop-2G", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        // Accepts one connection on another thread and reads to end of stream. The future
        // therefore completes only once the app closes its socket.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket printer = hotspot.accept(); InputStream in = printer.getInputStream()) {
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) got.write(b);
                return got.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        choose(settings, 0, "pass 1234");
        // Expects the SSID and the password, each followed by a NUL byte, in UTF-8, with the space
        // in the password sent as is. The wait is bounded to 10 seconds.
        assertEquals("Shop-2G\0pass 1234\0", new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8));
        // Idles the main looper on each poll, so main-thread work queued after the send can run
        // until the screen finishes.
        PrinterTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return settings.isFinishing();
        });
        assertEquals("打印机 WIFI 设置成功，请装回打印纸", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePrintersHotspotTheSetupFailsAndStays() throws Exception {
        // With the listener closed, the app's connection to that port is refused.
        hotspot.close();
        shadowOf(context).grantPermissions(PERMISSIONS);
        MainActivity main = StartTest.startMain(null);
        WirelessPrinterSettingsActivity settings = openSettings(main);
        choose(settings, 0, "pass 1234");
        // Polls until any toast exists, then checks its text; the screen must stay open on
        // failure.
        PrinterTest.waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aRefusedWifiPermissionOpensNoSettings() throws Exception {
        // Denied, so the scan call has to ask at runtime.
        shadowOf(context).denyPermissions(PERMISSIONS);
        MainActivity main = StartTest.startMain(null);
        String scan = Page.send(main, "Printer", "scan", "{\"type\":2}");
        // Polls for the permission request the scan makes, then answers it with every permission
        // denied.
        ShadowActivity.PermissionsRequest asked = PrinterTest.waitFor(() -> shadowOf(main).getLastRequestedPermission());
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Page.answer(scan).getBoolean("success"));
        // Drains every started intent; none may name a component, so the settings activity was
        // never started.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
