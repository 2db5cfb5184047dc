/*
 * Checks whether a string, after trimming, starts with "rp" in any letter case; null gives false.
 */
package app.tracking;

public abstract class RpUtils {

    public static final byte[] MAGIC_BYTES = {0x7e, 0x21, 0x54};

    public static boolean isRpPrefix(String prefix) {
        if (prefix == null) {
            return false;
        }
        prefix = prefix.trim();
        // For example, "  Rp-01" gives true and "xrp" gives false.
        return prefix.toLowerCase().startsWith("rp");
    }
}
