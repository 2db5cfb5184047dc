/*
 * A Robolectric UsbManager shadow that keeps the connection from each openDevice call in the
 * static last, which ScanTest clears before every test.
 */
package cc.dormerex.secretary.scan;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Keeps the last connection the app opened, so a test can feed the bytes the device sends.
 */
@Implements(UsbManager.class)
public class UsbRecorder extends ShadowUsbManager {
    public static UsbDeviceConnection last;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        // last becomes whatever the parent shadow returns, replacing any earlier connection.
        return last = super.openDevice(device);
    }
}
