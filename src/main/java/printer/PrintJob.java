/*
 * Holds one print job's payload text, printer type, encoding flag, idle timeout and
 * long-connection flag, and turns the payload into the bytes a driver writes. PrinterManager2
 * reads these fields to choose normal or long-connect printing and to schedule the idle disconnect
 * after the job. As a PrintTarget it also carries the address and command language used when
 * connecting.
 */
package printer;

import android.graphics.Bitmap;

import java.util.Vector;

import bitmaps.ImageUtils;
import imaging.ImageEncoder;
import app.printer.PrinterType;
import app.tracking.Base64Compat;

public class PrintJob extends PrintTarget {
    public String content;
    public PrinterType type;
    public Boolean toGb18030;
    public int timeout;
    public boolean longConnect;

    public PrintJob(String content, PrinterType type, Boolean toGb18030) {
        // The short constructor targets an empty address, which isSameAs treats as matching any
        // target.
        super("", type);
        this.content = content;
        this.type = type;
        this.toGb18030 = toGb18030;
        // Default idle timeout, used by PrinterManager2 as the postDelayed delay in milliseconds
        // before a Bluetooth link is closed.
        this.timeout = 2000;
        this.longConnect = false;
    }

    public final byte[] toByteArray(Vector<Byte> bytes) {
        byte[] buffer = new byte[bytes.size()];
        if (bytes.size() > 0) {
            for (int i = 0; i < bytes.size(); i++) {
                // Each element is unboxed, so a null Byte in the vector throws
                // NullPointerException.
                buffer[i] = bytes.get(i);
            }
        }
        return buffer;
    }

    public byte[] toBytes() {
        try {
            // ESC and CPCL payloads are decoded the same way; TSC, ZPL and any other type fall
            // through to an empty array, as does any caught exception or a bitmap that fails to
            // load.
            if (type == PrinterType.ESC) {
                return Base64Compat.decodeBytes(content, toGb18030);
            } else if (type == PrinterType.IMAGE) {
                ImageEncoder encoder = new ImageEncoder();
                Bitmap bitmap = ImageUtils.loadBitmap(content);
                if (bitmap != null) {
                    encoder.setBitmap(bitmap, 570);
                    encoder.setSpacing((byte) 0x14);
                    // The Bitmap is recycled right after setBitmap; only the encoder's own data is
                    // read afterwards.
                    bitmap.recycle();
                    return toByteArray(encoder.getData());
                } else {
                    return new byte[0];
                }
            } else if (type == PrinterType.SUNMI) {
                // Uses the platform default charset, and the GB18030 flag is not consulted.
                return content.getBytes();
            } else if (type == PrinterType.CPCL) {
                return Base64Compat.decodeBytes(content, toGb18030);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    // A timeout of -1 means the connection is never closed for idleness
    public int getTimeout() {
        return timeout == -1 ? Integer.MAX_VALUE : timeout;
    }

    public PrintJob(String address, String content, PrinterType type, Boolean toGb18030, int timeout, boolean longConnect) {
        super(address, type);
        this.content = content;
        this.type = type;
        this.toGb18030 = toGb18030;
        this.timeout = timeout;
        this.longConnect = longConnect;
    }
}
