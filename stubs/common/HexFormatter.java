// Stand-in for the printer SDK's hex formatter (a device SDK that can't be had): ByteUtil's hex.
package common;

public class HexFormatter {
    public static String format(byte[] data) {
        return ByteUtil.toHexString(data);
    }

    public static String toHex(byte[] data) {
        return ByteUtil.toHexString(data);
    }
}
