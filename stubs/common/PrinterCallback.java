// Stand-in for the printer SDK's connection listener (a device SDK that can't be had), with the
// events its ports send. The code also names it printing.PrinterCallback and
// protocol.PrinterCallback; they point here.
package common;

import config.PrinterConfig;

public interface PrinterCallback {
    void onConnecting();

    void onConnected(PrinterConfig config);

    void onConnectFailed();

    void onDisconnected();

    void onDataReceived(byte[] bytes);

    void onLanguageDetecting();

    /** A timed-out connect is a failed one unless a listener says otherwise. */
    default void onConnectTimeout() {
        onConnectFailed();
    }
}
