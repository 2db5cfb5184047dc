// Stand-in for the printer SDK's classic Bluetooth (SPP) port (a device SDK that can't be had),
// over the vendor copy printer.link.BluetoothLink, which opens the RFCOMM socket. As BlePort does,
// it hands what the printer sends to the listener and to its own status queries, and finds the
// printer's language by querying ESC, CPCL, TSC and ZPL in turn when none is given.
package transport;

import android.bluetooth.BluetoothAdapter;

import common.MainThread;
import common.PrintLanguage;
import common.PrinterCallback;
import common.ResponseParser;
import config.PrinterConfig;
import printer.ble.PrinterBase;
import printer.link.BluetoothLink;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ClassicPort extends PrinterBase {
    private PrinterConfig config;
    private PrintLanguage language;
    private final PrinterCallback listener;
    private BluetoothLink link;
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private volatile boolean reading;

    public ClassicPort(PrinterConfig config) {
        this.config = config;
        language = config.getLanguage();
        listener = config.getCallback();
    }

    /** Connects on the calling thread; the outcome reaches the listener on the main thread. */
    @Override
    public boolean open() {
        MainThread.post(listener::onConnecting);
        link = new BluetoothLink(config.getContext(), config.getAddress());
        if (link.connect2() != 0) {
            return fail();
        }
        PrinterConfig opened = config;
        opened.setDeviceName(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(opened.getAddress()).getName());
        reading = true;
        new Thread(this::readLoop).start();
        if (language == null) {
            MainThread.post(listener::onLanguageDetecting);
            for (PrintLanguage each : PrintLanguage.values()) {
                if (queryStatus(each) != -1) {
                    language = each;
                    break;
                }
            }
            if (language == null) {
                return fail();
            }
        }
        opened.setLanguage(language);
        MainThread.post(() -> listener.onConnected(opened));
        return true;
    }

    private boolean fail() {
        close();
        MainThread.post(listener::onConnectFailed);
        return false;
    }

    private void readLoop() {
        byte[] chunk = new byte[256];
        while (reading) {
            int count = link.read(chunk, chunk.length, 50);
            if (count > 0) {
                byte[] bytes = Arrays.copyOf(chunk, count);
                synchronized (receiveBuffer) {
                    receiveBuffer.write(bytes, 0, count);
                    receiveBuffer.notifyAll();
                }
                MainThread.post(() -> listener.onDataReceived(bytes));
            }
        }
    }

    /**
     * The SDK's status and model queries are blank in this build (as in BlePort), so an empty
     * query goes out and whatever the printer sends within 2 s is the answer.
     */
    private byte[] ask() {
        synchronized (receiveBuffer) {
            receiveBuffer.reset();
            writeBytes(new byte[0]);
            long until = System.currentTimeMillis() + 2000;
            while (receiveBuffer.size() == 0 && System.currentTimeMillis() < until) {
                try {
                    receiveBuffer.wait(100);
                } catch (InterruptedException ignored) {
                }
            }
            return receiveBuffer.toByteArray();
        }
    }

    @Override
    public int queryStatus(PrintLanguage language) {
        return ResponseParser.parse(ask(), language);
    }

    @Override
    public String readResponse(PrintLanguage language) {
        byte[] reply = ask();
        return reply.length > 0 ? new String(reply) : null;
    }

    @Override
    public boolean writeBytes(byte[] bytes) {
        return link != null && link.write(bytes) == bytes.length;
    }

    @Override
    public synchronized boolean close() {
        reading = false;
        config = null;
        if (link != null) {
            link.close();
        }
        return true;
    }

    @Override
    public PrinterConfig getConfig() {
        return config;
    }

    @Override
    public PrintLanguage getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(PrintLanguage language) {
        this.language = language;
    }
}
