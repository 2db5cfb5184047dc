/*
 * A checked exception with only a message; BluManager builds one for each failed connect or write.
 */
package cc.dormerex.lib_print.core.bluetooth;

/**
 * A failed Bluetooth connect or write, as the connect and write callbacks report it.
 */
public class BluException extends Exception {

    public BluException(String message) {
        super(message);
    }
}
