/*
 * Listener for a Bluetooth write: success reports progress as current of total with the bytes just
 * sent, and failure carries a BluException.
 */
package cc.dormerex.lib_print.core.bluetooth.callback;

import cc.dormerex.lib_print.core.bluetooth.BluException;

public abstract class WriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BluException exception);
}
