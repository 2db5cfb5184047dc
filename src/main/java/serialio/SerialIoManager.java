/*
 * Runs a read loop on a thread created by start, and the loop lasts only while the thread field
 * still points at it. stop just clears the field, and a start after stop makes a new thread. Each
 * read passes a copy trimmed to the bytes read to onNewData, and the first read error clears the
 * field and reports onError once.
 */
package serialio;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a serial port on its own thread and hands each read to the listener. stop ends the
 * thread after the read it waits in; closing the port ends that read at once.
 */
public class SerialIoManager implements Runnable {
    public interface SerialIoListener {
        void onNewData(byte[] data);

        void onError(Exception e);
    }

    private final UsbSerialPort port;
    private final SerialIoListener listener;
    private volatile Thread thread;

    public SerialIoManager(UsbSerialPort port, SerialIoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Does nothing while a thread is already set, so repeated starts never run two readers.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "SerialIoManager");
            thread.start();
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        Thread self = Thread.currentThread();
        while (thread == self) {
            try {
                // A timeout of 0 makes the read block until data arrives or the port is closed.
                int length = port.read(buffer, 0);
                // The field is checked again so that data read after stop is dropped.
                if (length > 0 && thread == self) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            } catch (Exception e) {
                // An error after stop is the closed port ending the read.
                if (thread == self) {
                    thread = null;
                    listener.onError(e);
                }
            }
        }
    }
}
