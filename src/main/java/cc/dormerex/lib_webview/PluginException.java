/*
 * A checked exception that carries only a message, with no cause.
 */
package cc.dormerex.lib_webview;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

}
