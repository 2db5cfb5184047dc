// Stand-in for the ZQ printer SDK's serial port (android.zqcom.zqcom, a vendor device SDK: on the
// terminal it opens the tty in native code and sets its speed). It opens the device file as it
// is, for reading and writing; the speed and flags are kept only.
package android.zqcom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class zqcom {
    private final FileInputStream input;
    private final FileOutputStream output;
    public final int baudrate;
    public final int flags;

    public zqcom(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            throw new IOException("no such port: " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no access to " + device);
        }
        this.baudrate = baudrate;
        this.flags = flags;
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException ignored) {
        }
    }
}
