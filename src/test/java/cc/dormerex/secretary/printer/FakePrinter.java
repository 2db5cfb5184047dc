/*
 * A daemon thread polls BluetoothLink.socket every 100 ms and copies whatever the app wrote into a
 * buffer that the test reads through received(). While answering is true it also pushes STATUS
 * back, until end() stops the loop.
 */
package cc.dormerex.secretary.printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.shadows.ShadowBluetoothSocket;

import printer.link.BluetoothLink;

/**
 * Plays a classic Bluetooth printer on the socket the app opens (BluetoothLink's): keeps what the
 * app sends, and answers a status byte every 100 ms, as the app's status queries are blank.
 */
public class FakePrinter extends Thread {
    public static final byte STATUS = 0x12;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running = true;
    /**
     * Tests clear this mid-run to model a printer that answers no query; it is volatile so the
     * loop sees the change on its next pass.
     */
    public volatile boolean answering = true;

    public FakePrinter() {
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (running) {
            BluetoothSocket socket = BluetoothLink.socket;
            // Read afresh on each pass, so a socket opened after a reconnect is picked up and
            // nothing is done before the app connects.
            if (socket != null && socket.isConnected()) {
                ShadowBluetoothSocket shadow = shadowOf(socket);
                try {
                    InputStream sink = shadow.getOutputStreamSink();
                    while (sink.available() > 0) {
                        // Locked together with received(), which copies the buffer from the test
                        // thread.
                        synchronized (received) {
                            received.write(sink.read());
                        }
                    }
                    if (answering) {
                        shadow.getInputStreamFeeder().write(STATUS);
                        shadow.getInputStreamFeeder().flush();
                    }
                } catch (IOException ignored) {
                    // that link is gone; the next one is read when the app opens it
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void end() {
        running = false;
        // The interrupt wakes the 100 ms sleep, so the thread exits at once instead of after one
        // more pass.
        interrupt();
    }
}
