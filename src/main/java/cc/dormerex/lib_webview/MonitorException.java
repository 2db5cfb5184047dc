/*
 * Checked exception that carries only a message string.
 */
package cc.dormerex.lib_webview;

public class MonitorException extends Exception{

    public MonitorException(String message){
        super(message);
    }

}
