/*
 * Drives the printer bridge for print type 4 against fake USB printers. Each test registers a
 * printer-class device with the shadow UsbManager, starts the main activity and calls connect,
 * print or writeData through the page. answerPermission replaces the permission dialog by firing
 * the pending intent captured by UsbPrinterPort.Manager, the way the system would. Transfers are
 * read back from UsbPrinterPort.TRANSFERS. The connection lives in the process-wide
 * PrinterManager2, so setUp drops the instance and tearDown disconnects it to keep tests apart.
 */
package cc.dormerex.secretary.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, UsbPrinterPort.class, UsbPrinterPort.Manager.class})
public class UsbPrinterTest {
    Application context;

    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        context = RuntimeEnvironment.getApplication();
        // The USB connection is process-wide.
        app.printer2.PrinterManager2.instance = null;
        UsbPrinterPort.TRANSFERS.clear();
        UsbPrinterPort.Manager.asked = null;
    }

    @After
    public void tearDown() {
        // Closes any connection a test left open, including one left by a test that failed an
        // assertion midway.
        app.printer2.PrinterManager2.getInstance().disconnect();
    }

    UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A printer: interface class 7 with a bulk OUT and a bulk IN endpoint. */
    static UsbDevice printer(int vendorId, int productId) {
        // Interface 0, alternate setting 0, USB printer class, subclass 1, protocol 2; protocol 2
        // is the bidirectional printer protocol in the USB printer class.
        UsbInterface port = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x01 has the direction bit clear, making it OUT, and 0x81 has it set, making it
        // IN. Both are bulk endpoints with 64-byte max packets, matching the 64-byte chunks the
        // first test expects.
        port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{port});
        // The path, descriptor strings and serial are fixed; only the vendor and product ids vary
        // between tests.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[]{configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    /** The system's answer to the permission dialog, through the pending intent the app gave it. */
    void answerPermission(UsbDevice device, boolean granted) throws Exception {
        // The request may be made after connect is sent and on another thread, so this polls until
        // a pending intent is captured. Sending before that point would find asked null.
        PrinterTest.waitFor(() -> UsbPrinterPort.Manager.asked);
        // Records the grant in the shadow manager first, so a hasPermission check made when the
        // intent arrives agrees with the extra.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        UsbPrinterPort.Manager.asked.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the main looper so the receiver gets the intent before the test reads the connect
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    byte[] sent() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Joins the transfers in arrival order, so the result equals the bytes sent however they
        // were chunked.
        for (byte[] transfer : UsbPrinterPort.TRANSFERS) all.write(transfer, 0, transfer.length);
        return all.toByteArray();
    }

    @Test
    public void aUsbPrinterIsAskedConnectsPrintsInChunksAndDetachEndsIt() throws Exception {
        UsbDevice device = printer(1137, 85);
        // Added without permission, so connect has to ask for it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        MainActivity main = StartTest.startMain(null);

        // Uses send rather than call, because connect only answers once the permission result
        // arrives, and answerPermission supplies that after this returns.
        String connect = Page.send(main, "Printer", "connect", "{\"type\":4}");
        answerPermission(device, true);
        assertTrue(Page.answer(connect).getJSONObject("data").getBoolean("status"));

        byte[] text = new byte[150];
        Arrays.fill(text, (byte) 'A');
        // Drops any transfers made while connecting, so only the print's bytes are counted.
        UsbPrinterPort.TRANSFERS.clear();
        JSONObject print = Page.call(main, "Printer", "print", new JSONObject().put("type", 4)
                .put("content", PrinterTest.base64(text)).put("command", 0).toString());
        assertTrue(print.getJSONObject("data").getBoolean("value"));
        // 64-byte chunks on the bulk OUT endpoint.
        assertEquals(3, UsbPrinterPort.TRANSFERS.size());
        assertEquals(64, UsbPrinterPort.TRANSFERS.get(0).length);
        // The 150 bytes split as 64 + 64 + 22, giving three transfers with the remainder in the
        // last one.
        assertEquals(22, UsbPrinterPort.TRANSFERS.get(2).length);
        assertArrayEquals(text, sent());

        // ESC @ followed by GS V 1, which must arrive byte for byte through writeData.
        byte[] raw = {0x1B, 0x40, 0x1D, 0x56, 0x01};
        UsbPrinterPort.TRANSFERS.clear();
        JSONObject write = Page.call(main, "Printer", "writeData", "{\"type\":4,\"data\":\"" + PrinterTest.base64(raw) + "\"}");
        assertTrue(write.getJSONObject("data").getBoolean("status"));
        assertArrayEquals(raw, sent());

        // The detach broadcast for this device, delivered by the idle below, must close the
        // connection. A later writeData then answers false.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.printer2.PrinterManager2.getInstance().isConnected());
        write = Page.call(main, "Printer", "writeData", "{\"type\":4,\"data\":\"" + PrinterTest.base64(raw) + "\"}");
        assertFalse(write.getJSONObject("data").getBoolean("status"));
    }

    @Test
    public void aPlugInIsAskedPermissionAtOnceAndTheGrantHoldsForConnect() throws Exception {
        MainActivity main = StartTest.startMain(null);
        UsbDevice device = printer(26728, 512);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        // The attach broadcast alone makes the app ask for permission, before any connect call.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        answerPermission(device, true);

        // Cleared so that a new permission request made during connect would show up here.
        UsbPrinterPort.Manager.asked = null;
        assertTrue(Page.call(main, "Printer", "connect", "{\"type\":4}").getJSONObject("data").getBoolean("status"));
        assertNull(UsbPrinterPort.Manager.asked);
    }

    @Test
    public void aRefusedPermissionAnswersFalseAndOpensNothing() throws Exception {
        UsbDevice device = printer(1155, 22304);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        MainActivity main = StartTest.startMain(null);
        String connect = Page.send(main, "Printer", "connect", "{\"type\":4}");
        answerPermission(device, false);
        assertFalse(Page.answer(connect).getJSONObject("data").getBoolean("status"));
        assertFalse(app.printer2.PrinterManager2.getInstance().isConnected());
        assertEquals(0, UsbPrinterPort.TRANSFERS.size());
    }

    @Test
    public void aDeviceOffTheListIsNoPrinter() throws Exception {
        // Permission is already granted, so only the vendor and product ids can make connect fail.
        // The app never asks for permission and nothing connects.
        shadowOf(usbManager()).addOrUpdateUsbDevice(printer(0x1234, 0x0001), true);
        MainActivity main = StartTest.startMain(null);
        assertFalse(Page.call(main, "Printer", "connect", "{\"type\":4}").getBoolean("success"));
        assertNull(UsbPrinterPort.Manager.asked);
        assertFalse(app.printer2.PrinterManager2.getInstance().isConnected());
    }
}
