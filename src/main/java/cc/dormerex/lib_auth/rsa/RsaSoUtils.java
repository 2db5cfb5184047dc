/*
 * Loads native library rsa_lib when the class initializes and exposes its encrypt entry point.
 */
package cc.dormerex.lib_auth.rsa;

public class RsaSoUtils {
    static {
        System.loadLibrary("rsa_lib");
    }

    public native String encrypt(byte[] bytes, String str);

}
