/*
 * Finds an attached USB device that matches either a caller-supplied vendor and product filter or
 * a fixed list of vendor, product and class signatures, then opens it, claims interface 0 and
 * picks its input and output endpoints. The constructor builds the permission broadcast intent,
 * calls connect once, and registers a receiver for device-attach broadcasts; finalize unregisters
 * that receiver. connect records what it finds in the public fields device, usbInterface,
 * connection, inEndpoint and outEndpoint, and reports the outcome as 0 or a negative code.
 */
package usbprinter;

import a1088sdk.PrnDspA1088Activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.zqcom.zqcom;

import d.Logger;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class UsbPrinter {
    public final String version = "V1.25";
    public PrnDspA1088Activity activity = null;
    public zqcom primaryPort = null;
    public OutputStream primaryOut = null;
    public InputStream primaryIn = null;
    public zqcom secondaryPort = null;
    public OutputStream secondaryOut = null;
    public InputStream secondaryIn = null;
    public zqcom tertiaryPort = null;
    public OutputStream tertiaryOut = null;
    public InputStream tertiaryIn = null;
    public zqcom quaternaryPort = null;
    public OutputStream quaternaryOut = null;
    public InputStream quaternaryIn = null;
    public int state = 1;
    public UsbManager usbManager = null;
    public UsbDevice device = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint inEndpoint = null;
    public UsbDeviceConnection connection = null;
    public UsbEndpoint outEndpoint = null;
    public PendingIntent permissionIntent = null;
    public String logTag = "A1088SDK";
    public Context context = null;
    public boolean opened = false;
    public boolean scanAll = true;
    /**
     * When false, connect keeps an already-found device and returns 0 without reopening it.
     */
    public boolean validateDevice = true;
    public boolean forceScan = false;
    public int timeoutMs = 5000;
    public zqcom auxPort = null;
    public OutputStream auxOut = null;
    public InputStream auxIn = null;
    public boolean debugEnabled = false;
    public boolean writing = false;
    public boolean reading = false;
    public boolean closed = false;
    public String charsetName = "gb2312";
    public int readChunkSize = 258;
    public int writeChunkSize = 256;
    /**
     * Only when both filter ids are non-zero does connect match on them alone, ignoring the
     * built-in signature list; a zero in either one falls back to the list.
     */
    public int filterProductId = 0;
    public int filterVendorId = 0;
    /**
     * Built with a reference to this object; registered in the constructor and unregistered in
     * finalize.
     */
    public UsbReceiver usbReceiver = new UsbReceiver(this);

    public UsbPrinter(Context context) {
        SentryLogcatAdapter.d(this.logTag, "Context:" + context.toString());
        // The intent passed to requestPermission, so the user's permission answer is broadcast
        // with this action.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.google.android.DemoKit.action.USB_PERMISSION"), 0);
        this.context = context;
        // connect runs before the receiver is registered and its result is discarded, so
        // construction succeeds even when no device is attached.
        connect();
        context.registerReceiver(this.usbReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        Logger.log(256, "in");
    }

    /**
     * Forwards to connect and returns its code unchanged.
     */
    public static int tryConnect(UsbPrinter printer) {
        return printer.connect();
    }

    /**
     * Finds a supported USB device and opens it; returns 0 on success or a negative error code.
     */
    public final int connect() {
        // -11 means no context was supplied; checked first because getSystemService needs it.
        if (this.context == null) {
            return -11;
        }
        // With a device already found and validation on, the old interface is released and the
        // connection closed before the device list is searched again.
        if (this.device != null) {
            if (!this.validateDevice) {
                return 0;
            }
            UsbDeviceConnection UsbDeviceConnection = this.connection;
            if (UsbDeviceConnection != null) {
                UsbInterface UsbInterface = this.usbInterface;
                if (UsbInterface != null) {
                    UsbDeviceConnection.releaseInterface(UsbInterface);
                    this.connection.close();
                }
            }
            this.device = null;
        }
        UsbDevice usbDevice;
        try {
            // A failure here is only logged; if usbManager is still null afterwards, -1 is
            // returned.
            this.usbManager = (UsbManager) this.context.getSystemService("usb");
        } catch (Exception e) {
            SentryLogcatAdapter.d(this.logTag, e.getMessage());
        }
        if (this.usbManager == null) {
            SentryLogcatAdapter.d(this.logTag, "mManager null");
            return -1;
        }
        Iterator<UsbDevice> iterator = this.usbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            SentryLogcatAdapter.d(this.logTag, "Device:" + usbDevice.getVendorId() + "," + usbDevice.getProductId() + "," + usbDevice.getDeviceId() + "," + usbDevice.getDeviceName() + "," + usbDevice.getDeviceClass() + "," + usbDevice.getDeviceSubclass() + "," + usbDevice.getDeviceProtocol());
            // A filtered device must match both ids exactly; any other device is skipped.
            if (this.filterProductId != 0 && this.filterVendorId != 0) {
                if (usbDevice.getProductId() != this.filterProductId || usbDevice.getVendorId() != this.filterVendorId) {
                    continue;
                }
            } else if ((usbDevice
                    .getVendorId() != 7358 || usbDevice.getProductId() != 3 || usbDevice.getDeviceClass() != 255 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 1317 || usbDevice.getProductId() != 42754 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 1411 || usbDevice.getProductId() != 22336 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 1155 || usbDevice.getProductId() != 22336 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 1411 || usbDevice.getProductId() != 22336 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 4292 || usbDevice.getProductId() != 0 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 4703 || usbDevice.getProductId() != 0) && (usbDevice
                    .getVendorId() != 1137 || usbDevice.getProductId() != 85 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0) && (usbDevice
                    .getVendorId() != 10473 || usbDevice.getProductId() != 22546 || usbDevice.getDeviceClass() != 0 || usbDevice.getDeviceSubclass() != 0 || usbDevice.getDeviceProtocol() != 0)) {
                // A device that fails every primary signature can still be accepted by one of
                // these two; such a match also clears scanAll and forceScan.
                if (usbDevice.getVendorId() == 1305 && usbDevice.getProductId() == 8211 && usbDevice.getDeviceClass() == 2
                        && usbDevice.getDeviceSubclass() == 0 && usbDevice.getDeviceProtocol() == 0 || usbDevice.getVendorId()
                        == 4070 && usbDevice.getProductId() == 33054 && usbDevice.getDeviceClass() == 239
                        && usbDevice.getDeviceSubclass() == 2 && usbDevice.getDeviceProtocol() == 1) {
                    this.device = usbDevice;
                    this.scanAll = false;
                    this.forceScan = false;
                    break;
                }
                // Non-matching devices are skipped, so the first accepted device in the manager's
                // iteration order is kept.
                continue;
            }
            // Reached when the filter or any primary signature matched; the search stops at the
            // first such device.
            this.device = usbDevice;
            break;
        }
        usbDevice = this.device;
        // -2 covers every device-side failure: no match, no interface, no endpoint, or failure to
        // open or claim.
        if (usbDevice == null)
            return -2;
        // The permission request is asynchronous; the method does not wait for the answer before
        // opening the device.
        if (!this.usbManager.hasPermission(usbDevice)) {
            SentryLogcatAdapter.d(this.logTag, "requestPermission");
            this.usbManager.requestPermission(this.device, this.permissionIntent);
        }
        try {
            // Only interface 0 is used; if getting it throws, the device's interface count is
            // logged.
            this.usbInterface = this.device.getInterface(0);
        } catch (Exception e) {
            SentryLogcatAdapter.d(this.logTag, String.format("InterfaceCount:%d", this.device.getInterfaceCount()));
            return -2;
        }
        if (this.usbInterface == null) {
            SentryLogcatAdapter.d(this.logTag, "intf is null");
            return -2;
        }
        // For the signature with vendor 1305, product 8211 and class 2, endpoint 0 is used for
        // input and endpoint 1 for output; every other accepted device uses the reverse.
        if (this.device.getVendorId() == 1305 && this.device.getProductId() == 8211 && this.device.getDeviceClass() == 2 && this.device.getDeviceSubclass() == 0 && this.device.getDeviceProtocol() == 0) {
            this.inEndpoint = this.usbInterface.getEndpoint(0);
        } else {
            this.inEndpoint = this.usbInterface.getEndpoint(1);
        }
        if (this.inEndpoint == null) {
            SentryLogcatAdapter.d(this.logTag, "endpoint1 is null");
            return -2;
        }
        this.connection = this.usbManager.openDevice(this.device);
        UsbDeviceConnection UsbDeviceConnection = this.connection;
        if (UsbDeviceConnection == null) {
            SentryLogcatAdapter.d(this.logTag, "connection is null");
            return -2;
        }
        // force=true lets the claim take the interface from a kernel driver bound to it; if the
        // claim fails, connect returns -2.
        boolean bool = UsbDeviceConnection.claimInterface(this.usbInterface, true);
        if (!bool) {
            SentryLogcatAdapter.d(this.logTag, "claimInterface:" + bool);
            return -2;
        }
        // The output endpoint is chosen only after the claim succeeds, using the same signature
        // test as the input choice above.
        if (this.device.getVendorId() == 1305 && this.device.getProductId() == 8211 && this.device.getDeviceClass() == 2 && this.device.getDeviceSubclass() == 0 && this.device.getDeviceProtocol() == 0) {
            this.outEndpoint = this.usbInterface.getEndpoint(1);
        } else {
            this.outEndpoint = this.usbInterface.getEndpoint(0);
        }
        if (this.outEndpoint == null) {
            SentryLogcatAdapter.d(this.logTag, "endpoint0 is null");

            return -2;
        }
        // On 0, device, usbInterface, connection, inEndpoint and outEndpoint are all non-null.
        return 0;
    }

    @Override
    public void finalize() {
        // Removes the attach receiver registered in the constructor when the object is finalized;
        // skipped if context is null.
        Context localContext = this.context;
        if (localContext != null)
            localContext.unregisterReceiver(this.usbReceiver);
    }
}
