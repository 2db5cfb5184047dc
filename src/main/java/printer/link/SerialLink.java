/*
 * Drives a serial device under /dev through the zqcom class, opened by connect2 at the stored baud
 * rate, and uses its input and output streams for writing and polled reads. Writes to paths
 * containing "MT2" are split into 512-byte pieces paced by a one-byte busy flag read from /dev/sfc
 * when that file exists; other writes go out in one call. onEvent with event 0 drops pending
 * input, and listDevices scans /dev for serial-style names. serialPort is static, so all instances
 * share the port opened last and close closes that one.
 */
package printer.link;

import android.util.Log;
import android.zqcom.zqcom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Description:串口连接
 */

public class SerialLink implements Link {

    public String tag = "COM";
    public String path = "";
    public int baudRate = 9600;
    public int flags = 0;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;
    public static zqcom serialPort;

    public SerialLink(String para, int baudrate) {
        if (para.equals("")) {
            Log.e(tag, "the serial path is null");
        }
        // An unlisted baud rate is only logged; it is still stored and passed to zqcom by
        // connect2.
        if (baudrate != 2400 && baudrate != 4800 && baudrate != 9600
                && baudrate != 19200 && baudrate != 38400 && baudrate != 57600
                && baudrate != 115200) {
            String temp = String.format("the baudrate %d is not supported",
                    baudrate);
            Log.e(tag, temp);
        }
        path = para;
        baudRate = baudrate;
    }

    // reads the busy flag of the serial flow control device
    private boolean isBusy() {
        // Returns true only when the byte read is 1; a missing or unreadable /dev/sfc, or an empty
        // read that leaves the byte at 0, counts as not busy.
        boolean busy = false;
        try {
            FileInputStream fis = new FileInputStream(new File("/dev/sfc"));
            byte[] b = new byte[1];
            fis.read(b);
            fis.close();
            busy = b[0] == 1;
            Log.v(tag, String.format("busy:%d", (int) b[0]));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return busy;
    }


    @Override
    public int write(byte[] buffer) {
        if (outputStream != null) {
            if (buffer != null) {
                File f = new File("/dev/sfc");
                // Chunking applies only when the path contains "MT2" and /dev/sfc exists;
                // otherwise the whole buffer goes out in a single write.
                if (path.indexOf("MT2") >= 0 && f.exists()) {
                    // write in chunks of 512 bytes, waiting while the port is busy
                    int itemp;
                    int sorce = 512;
                    int len = buffer.length;
                    int spp = 0;
                    // Example: 1300 bytes go out as 512, 512 and 276, with spp advancing 0, 512,
                    // 1024. While the flag reads busy the loop sleeps 10 ms and checks again, with
                    // no time limit.
                    while (len > 0) {
                        if (!isBusy()) {
                            itemp = len > sorce ? sorce : len;
                            try {
                                byte[] itembuffer = new byte[itemp];
                                System.arraycopy(buffer, spp, itembuffer, 0,
                                        itemp);
                                outputStream.write(itembuffer);
                                len -= itemp;
                                spp += itemp;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An I/O error stops at the current chunk and returns -2, even if
                                // earlier chunks were sent.
                                return -2;
                            }
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return buffer.length;
                } else {
                    try {
                        outputStream.write(buffer);
                        return buffer.length;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return -2;
                    }
                }
            }
        }
        // A null buffer and a missing stream both return -2.
        return -2;
    }

    /**
     * Same polling as the Bluetooth link: 20 ms sleeps, reads capped at what remains of len, and a
     * time limit in milliseconds that only ends the loop after a poll finds no data. Not
     * synchronized. With len 4, time 50 and no data, about three polls run before the elapsed time
     * passes 50 and 0 is returned.
     */
    @Override
    public int read(byte[] buffer, int len, int time) {
        if (buffer.length < len) {
            Log.e(tag, String.format(
                    "the Read buffer is Out of Bound[%d < %d]", buffer.length,
                    len));
            len = buffer.length;
        }
        int readnum = 0;
        if (inputStream != null) {
            long st = System.currentTimeMillis();
            long lt = System.currentTimeMillis();
            boolean recved = false;
            while (readnum < len) {
                // stop on timeout, but keep reading while data is still arriving
                if (lt - st > time && !recved) {
                    break;
                }
                try {
                    try {
                        Thread.currentThread();
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int enable = inputStream.available();
                    int needlen = len - readnum;

                    enable = (enable > needlen) ? needlen : enable;

                    if (enable > 0) {
                        readnum += inputStream.read(buffer, readnum, enable);
                        recved = true;
                    } else {
                        recved = false;
                    }
                    lt = System.currentTimeMillis();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Bytes already read stay in buffer and their count is returned on an I/O
                    // error.
                    return readnum;
                }
            }
            return readnum;
        }
        return 0;
    }

    @Override
    public void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips only what available reports at this moment and returns how many bytes were skipped; 0
     * when not connected, nothing is pending, or the skip fails.
     */
    public int discardInput() {
        int size = 0;
        if (inputStream != null) {
            try {
                int len = inputStream.available();
                if (len > 0) {
                    size = (int) inputStream.skip(len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    @Override
    public void onEvent(int event, String msg) {
        // Only event 0 has an effect; other event codes are ignored.
        if (event == 0) {
            discardInput();
        }
    }

    /**
     * Opens "/dev/" + path, so path is a name under /dev, e.g. "ttyS1" opens /dev/ttyS1. Returns 0
     * on success, -4 on SecurityException, -1 on IOException.
     */
    @Override
    public int connect2() {
        try {
            File file = new File("/dev/" + path);
            serialPort = new zqcom(file, baudRate, flags);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
        } catch (SecurityException e) {
            e.printStackTrace();
            return -4;
        } catch (IOException e) {
            e.printStackTrace();
            String msg = String.format(
                    "connect to %s:%d failed", path, baudRate);
            Log.e(tag, msg);
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isBle() {
        return false;
    }

    /**
     * Returns absolute paths of /dev entries whose names start with one of the listed serial
     * prefixes, or null when /dev cannot be listed or nothing matches; the name argument is not
     * used.
     */
    @Override
    public String[] listDevices(boolean name) {
        File dev = new File("/dev");
        File[] files = dev.listFiles();
        if (files == null)
            return null;
        String[] directname = null;
        int size = 0;
        // The first pass only counts matches so the array can be sized exactly; the second fills
        // it.
        for (int i = 0; i < files.length; i++) {
            if (files[i].getAbsolutePath().startsWith("/dev/ttyS")
                    || files[i].getAbsolutePath().startsWith("/dev/ttyUSB")
                    || files[i].getAbsolutePath().startsWith("/dev/ttyACM")
                    || files[i].getAbsolutePath().startsWith("/dev/ttysWK")
                    || files[i].getAbsolutePath().startsWith("/dev/ttyMT")
                    || files[i].getAbsolutePath().startsWith("/dev/s3c2410_serial")
                    || files[i].getAbsolutePath().startsWith("/dev/lp")) {
                size++;
            }
        }
        if (size > 0) {
            directname = new String[size];
            size = 0;
            // The fill pass walks files backwards, so the result is in reverse listFiles order,
            // which itself is unspecified.
            for (int i = files.length - 1; i >= 0; i--) {
                if (files[i].getAbsolutePath().startsWith("/dev/ttyS")
                        || files[i].getAbsolutePath().startsWith("/dev/ttyUSB")
                        || files[i].getAbsolutePath().startsWith("/dev/ttyACM")
                        || files[i].getAbsolutePath().startsWith("/dev/ttysWK")
                        || files[i].getAbsolutePath().startsWith("/dev/ttyMT")
                        || files[i].getAbsolutePath().startsWith("/dev/s3c2410_serial")
                        || files[i].getAbsolutePath().startsWith("/dev/lp")) {
                    directname[size++] = files[i].getAbsolutePath();
                }
            }
            return directname;
        }
        return null;
    }
}
