/*
 * Holds one shared printer connection and a receive buffer, and uses them to find out which
 * printer language a device speaks. connect replaces the connection inside a task handed to
 * TaskDispatcher, and writeBytes sends through that connection. Incoming bytes are added with
 * appendBuffer, which UsbPrinter.Callback calls. waitForResponse and detectPrinterLanguage read
 * that buffer after sending a probe.
 */
package app.printer2;

import app.tracking.RpUtils;
import app.tracking.TaskDispatcher;

import config.PrinterConfig;

import common.ByteUtil;
import common.DebugLog;
import common.PrintLanguage;

import printer.ble.PrinterBase;
import printer.ble.UsbConnection;

import java.io.IOException;

public class PrinterManager2 {
    public static PrinterManager2 instance;
    public PrinterBase connection = null;
    public byte[] buffer = new byte[0];



    /**
     * Creates the single instance lazily, taking the lock only while it is still null.
     */
    public static PrinterManager2 getInstance() {
        if (instance == null) {
            synchronized (PrinterManager2.class) {
                if (instance == null) {
                    instance = new PrinterManager2();
                }
            }
        }
        return instance;
    }

    public PrinterBase getConnection() {
        return this.connection;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * The old connection is closed, and a one-second pause follows before the new one opens. Only
     * the USB connection type creates a connection; any other type, or a null config, leaves it
     * null.
     */
    public void connect(final PrinterConfig config) {
        TaskDispatcher.getInstance().requeue(new Runnable() {
            @Override
            public void run() {
                if (PrinterManager2.this.connection != null) {
                    PrinterManager2.this.connection.close();
                    PrinterManager2.this.connection = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (config != null)
                    switch (config.getConnectionType()) {
                        case USB:
                            PrinterManager2.this.connection = new UsbConnection(config);
                            PrinterManager2.this.connection.open();
                            break;
                        default:
                            break;
                    }
            }
        });
    }

    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }


    public boolean writeBytes(byte[] bytes) throws IOException {
        if (connection == null) return false;
        DebugLog.log(ByteUtil.toHex(bytes));
        return connection.send(bytes);
    }

    public void clearBuffer() {
        buffer = new byte[0];
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Grows by copying into a new array: a 3-byte buffer plus a 2-byte chunk gives 5 bytes, with
     * the chunk at offset 3. Null or empty chunks are ignored.
     */
    public void appendBuffer(byte[] chunk) {
        if (chunk == null || chunk.length == 0) return;
        byte[] newBuffer = new byte[buffer.length + chunk.length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(chunk, 0, newBuffer, buffer.length, chunk.length);
        buffer = newBuffer;
    }

    /**
     * Clears the buffer before writing the probe, so only bytes that arrive afterwards count, then
     * polls every 30 ms until any byte appears. The wait lasts at least 200 ms, so a timeoutMs of
     * 50 still waits 200 ms. A failed write or any exception gives false.
     */
    public final boolean waitForResponse(int timeoutMs) {

        try {
            clearBuffer();

            if (!writeBytes(RpUtils.MAGIC_BYTES)) {
                return false;
            }

            long startTime = System.currentTimeMillis();
            long timeout = Math.max(200, timeoutMs);;

            while (System.currentTimeMillis() < startTime + timeout) {
                if (getBuffer().length > 0) {
                    return true;
                }
                // 每隔30ms检查一次响应缓冲区
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * A printer whose name passes RpUtils.isRpPrefix and answers the probe within 2000 ms is taken
     * as TSC. Otherwise the ESC, CPCL, TSC and ZPL status queries are tried in that order, and the
     * first that does not return -1 wins; null when none answers or there is no connection.
     */
    public PrintLanguage detectPrinterLanguage() {
        if (connection == null) return null;

        try {
            if (RpUtils.isRpPrefix(connection.getConfig().getName()) && waitForResponse(2000)) {
                return PrintLanguage.TSC;
            }
        } catch (Exception ignored) {
        }
        if (queryStatus(PrintLanguage.ESC) != -1) {
            return PrintLanguage.ESC;
        } else if (queryStatus(PrintLanguage.CPCL) != -1) {
            return PrintLanguage.CPCL;
        } else if (queryStatus(PrintLanguage.TSC) != -1) {
            return PrintLanguage.TSC;
        } else if (queryStatus(PrintLanguage.ZPL) != -1) {
            return PrintLanguage.ZPL;
        }
        return null;
    }

    /**
     * -1 means there is no connection or the query failed. A null language falls back to the
     * connection's own language.
     */
    public int queryStatus(PrintLanguage printLanguage) {
        if (connection == null) return -1;
        try {
            if (printLanguage == null) {
                printLanguage = connection.getLanguage();
            }
            return connection.getPrinterStatus(printLanguage);
        } catch (Exception ignored) {
        }
        return -1;
    }

}
