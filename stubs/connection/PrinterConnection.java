// Stand-in for the Wi-Fi printer SDK's TCP port (a vendor device SDK, renamed here; not on the
// registry under any name the code gives): a plain socket to the printer.
package connection;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PrinterConnection {
    private Socket socket;

    /** Connects within timeout ms; false when the printer can't be reached. */
    public boolean connect(String host, int port, int timeout, Context context) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            socket = null;
            return false;
        }
    }

    public boolean write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
