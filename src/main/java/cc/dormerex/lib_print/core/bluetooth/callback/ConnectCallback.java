/*
 * Listener for the outcome of a Bluetooth connection: success carries no data, and failure carries
 * the MAC and a BluException.
 */
package cc.dormerex.lib_print.core.bluetooth.callback;

import cc.dormerex.lib_print.core.bluetooth.BluException;

public abstract class ConnectCallback {

    public abstract void onConnectSuccess();

    public abstract void onConnectFail(String mac, BluException exception);
}
