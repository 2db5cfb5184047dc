// Stand-in for the printer SDK's byte helpers (a device SDK that can't be had). printsdk.ByteUtil,
// printer.common/printer.util.ByteUtil and HexFormatter are the same helpers; their callers point
// here.
package common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteUtil {
    /** Cuts data into packets of at most size bytes; no packet for empty data. */
    public static List<byte[]> split(byte[] data, int size) {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return packets;
    }

    /** Upper-case hex, two digits a byte, no separators. */
    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }

    public static byte[] copyRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
