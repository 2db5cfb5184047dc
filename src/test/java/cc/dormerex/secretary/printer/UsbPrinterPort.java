/*
 * Stands in for a USB printer in tests. The UsbDeviceConnection shadow records every bulk OUT
 * transfer in a static list and makes every IN read time out. The nested UsbManager shadow
 * captures the permission request's pending intent instead of showing a dialog. Both TRANSFERS and
 * asked are static and shared by all tests, so tests clear them in setUp.
 */
package cc.dormerex.secretary.printer;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A USB printer on its bulk endpoints: keeps each transfer the app sends out, and answers nothing
 * (a read waits its timeout and gives -1), as a printer that gets no query it knows. The wait also
 * moves the device clock on, which the port's query loops read.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterPort extends ShadowUsbDeviceConnection {
    /**
     * A copy-on-write list, so transfers added from another thread can be read and iterated by the
     * test without a ConcurrentModificationException.
     */
    public static final List<byte[]> TRANSFERS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The platform's own bounds check.
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Copies only the sent range, so later reuse of the caller's buffer cannot change what
            // was recorded. For example, offset 64 with length 22 stores exactly 22 bytes.
            TRANSFERS.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            // Really sleeps for the timeout, then also advances the device clock by the same
            // amount. This way a loop timed by either the wall clock or SystemClock sees the wait
            // pass.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(timeout));
        // A negative count, which the platform's bulkTransfer returns for a failed transfer.
        return -1;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // This overload without an offset starts at index 0, so it reuses the bounds check and
        // recording above.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Keeps the pending intent the app hands the system's permission dialog. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        public static volatile PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked = intent;
        }
    }
}
