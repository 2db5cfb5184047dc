/*
 * Keeps at most one open Bluetooth printer link in a lazily made singleton. connect closes the old
 * link, then opens a BluetoothLink by MAC and stores it only when connect2 returns 0. write works
 * on a snapshot of that link and reports each package through WriteCallback. Any package that is
 * short or fails stops the write. The Application for the link comes from PrinterHelper, so an
 * activity must be attached to PrinterManager first.
 */
package cc.dormerex.lib_print.core.bluetooth;

import android.os.SystemClock;

import java.util.Arrays;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.core.bluetooth.callback.ConnectCallback;
import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;
import printer.link.BluetoothLink;

/**
 * The older printer stack's classic (SPP) link, one printer at a time, over the RFCOMM socket of
 * printer.link.BluetoothLink. Calls block: PTBlueToothPrinter makes them on its own thread.
 */
public class BluManager {
    // A split job goes out in packages of this size.
    private static final int PACKAGE_SIZE = 4 * 1024;
    /**
     * Made on first getInstance; the synchronized getter keeps it to one instance.
     */
    private static BluManager INSTANCE;

    /**
     * volatile, so a disconnect on one thread is seen by a write on another.
     */
    private volatile BluetoothLink link;

    public static synchronized BluManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluManager();
        }
        return INSTANCE;
    }

    public void connect(String mac, ConnectCallback callback) {
        // The previous link closes even if the new connect then fails, leaving none open.
        disconnect();
        BluetoothLink link = new BluetoothLink(PrinterHelper.getApplication(), mac);
        if (link.connect2() == 0) {
            this.link = link;
            callback.onConnectSuccess();
        } else {
            callback.onConnectFail(mac, new BluException("连接蓝牙打印机失败"));
        }
    }

    public void disconnect() {
        // The field is cleared before close, so a new write sees null rather than a closing link.
        BluetoothLink link = this.link;
        this.link = null;
        if (link != null) {
            link.close();
        }
    }

    /**
     * Writes the data whole, or split in packages with interval ms between them. Each package
     * written is reported (current counts from 1); a package that fails ends the write.
     */
    public void write(byte[] data, boolean split, int interval, WriteCallback callback) {
        // A local snapshot, so a disconnect part way through does not change which link the rest
        // of the packages use.
        BluetoothLink link = this.link;
        // Unsplit data is one package of its full length; the floor of 1 avoids a zero size, and
        // so a division by zero, for empty data.
        int size = split ? PACKAGE_SIZE : Math.max(data.length, 1);
        // Rounds up: 10000 bytes split gives size 4096 and total (10000+4095)/4096 = 3. The
        // packages are bytes 0-4096, 4096-8192 and 8192-10000. Empty data still gives one empty
        // package.
        int total = Math.max((data.length + size - 1) / size, 1);
        for (int current = 1; current <= total; current++) {
            byte[] part = Arrays.copyOfRange(data, (current - 1) * size, Math.min(current * size, data.length));
            if (link == null || link.write(part) != part.length) {
                callback.onWriteFailure(new BluException(link == null ? "打印机未连接" : "写入打印机失败"));
                return;
            }
            callback.onWriteSuccess(current, total, part);
            if (current < total) {
                // The pause is only between packages, never after the last one.
                SystemClock.sleep(interval);
            }
        }
    }
}
