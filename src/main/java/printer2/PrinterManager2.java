/*
 * Holds the single active printer connection for the whole process, shared by BluetoothPrinter and
 * ConnectCallback. connect replaces any open port on a TaskDispatcher task, building a classic or
 * BLE port from the config. Writes, status queries and language detection all go through that
 * connection. Bytes reported by the callback build up in buffer, which waitForResponse clears,
 * probes and then polls for a reply.
 */
package printer2;

import config.PrinterConfig;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;

import app.tracking.RpUtils;
import app.tracking.TaskDispatcher;

import printer.ble.BlePort;
import transport.ClassicPort;
import printer.ble.PrinterBase;

import common.PrintLanguage;

public class PrinterManager2 {

    public static PrinterManager2 instance;

    /**
     * Creates the shared instance lazily on the first call.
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

    public PrinterBase connection = null;

    /**
     * Replaced rather than changed in place by appendBuffer and clearBuffer, so a reference taken
     * earlier keeps its old contents.
     */
    public byte[] buffer = new byte[]{};

    /**
     * Devices whose name has the RP prefix get the magic-byte probe first. After that, ESC, CPCL,
     * TSC and ZPL are queried in that order, and the first that does not return -1 wins. Example:
     * a non-RP printer that fails ESC but answers CPCL yields CPCL, and null means no connection
     * or no answer.
     */
    public PrintLanguage detectCommandType() {
        SentryLogcatAdapter.i("Printer", "start checkPrinterCommand");
        if (connection == null) {
            return null;
        }
        try {
            // Any reply within 2000 ms marks the printer as TSC, and an exception here falls
            // through to the ordered queries.
            if (RpUtils.isRpPrefix(connection.getConfig().getName()) && waitForResponse(2000)) {
                return PrintLanguage.TSC;
            }
        } catch (Exception e) {
            SentryLogcatAdapter.i("Printer", "error checkPrinterCommand, " + e.getMessage());
        }
        if (testCommand(PrintLanguage.ESC) != -1) {
            return PrintLanguage.ESC;
        } else if (testCommand(PrintLanguage.CPCL) != -1) {
            return PrintLanguage.CPCL;
        } else if (testCommand(PrintLanguage.TSC) != -1) {
            return PrintLanguage.TSC;
        } else if (testCommand(PrintLanguage.ZPL) != -1) {
            return PrintLanguage.ZPL;
        }
        return null;
    }

    public void clearBuffer() {
        buffer = new byte[]{};
    }

    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Connects with a new {@link PrinterConfig}. In case the device it's connected already, we need
     * to close the connection before connecting with the new parameters.
     *
     * @param config the configuration with which to connect
     */
    public void connect(final PrinterConfig config) {
        // Because this is queued on TaskDispatcher, connect returns before the port opens, and the
        // outcome reaches the caller only through the config's callback.
        TaskDispatcher.getInstance().requeue(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.close();
                    connection = null;
                    try {
                        // Waits one second after closing the old port before opening a new one,
                        // and an interrupt simply ends the wait early.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // A null config therefore only closes the existing connection.
                if (config == null) {
                    return;
                }
                switch (config.getConnectionType()) {
                    case BLUETOOTH:
                        connection = new ClassicPort(config);
                        connection.open();
                        break;
                    case BLE_BLUETOOTH:
                        connection = new BlePort(config);
                        connection.open();
                        break;
                    // Any other connection type leaves connection null, so isConnected reports
                    // false.
                    default:
                }
            }
        });
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public PrinterBase getConnection() {
        return connection;
    }

    /**
     * Parses the response in the config's language, and returns an empty string when nothing is
     * connected.
     */
    public String readText() throws IOException {
        if (connection != null) {
            return connection.readResponse(connection.getConfig().getLanguage());
        }
        return "";
    }

    /**
     * Queries the printer's status in the given language. Returns -1 when not connected or when
     * the query throws.
     *
     * @param testLanguage specified language to query, null to use the connection's own language
     * @return the query result, or -1 on failure
     */
    public int testCommand(PrintLanguage testLanguage) {
        if (connection == null) {
            return -1;
        }
        try {
            PrintLanguage language = testLanguage == null ? connection.getLanguage() : testLanguage;
            return connection.queryStatus(language);
        } catch (Exception e) {
            // go to the next language
            return -1;
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Returns true as soon as any byte arrives after the probe, checking every 30 ms, and the
     * timeout is raised to at least 200 ms. Example: a timeout of 2000 allows about 67 checks
     * before returning false, and a failed or throwing write returns false.
     */
    public final boolean waitForResponse(int timeout) {
        try {
            // Clearing first ensures that only bytes received after this probe count as a reply.
            clearBuffer();
            if (!write(RpUtils.MAGIC_BYTES)) {
                return false;
            }
            long until = System.currentTimeMillis() + Math.max(200, timeout);
            while (System.currentTimeMillis() < until) {
                byte[] buffer = this.getBuffer();
                if (buffer.length > 0) {
                    return true;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore this error
        }
        return false;
    }

    public boolean write(byte[] data) throws IOException {
        if (connection == null) {
            return false;
        }
        return connection.writeBytes(data);
    }

    /**
     * Builds a new array holding the old bytes followed by the new ones, while null or empty input
     * leaves the buffer as it is. Example: 3 stored bytes plus 2 received bytes give a 5-byte
     * array.
     */
    public void appendBuffer(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] newBuffer = new byte[buffer.length + data.length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(data, 0, newBuffer, buffer.length, data.length);
        buffer = newBuffer;
    }
}
