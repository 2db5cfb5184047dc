// Stand-in for the printer SDK's port base (a device SDK that can't be had): what BlePort and
// transport.ClassicPort answer. A port counts as open while it holds its config (close drops it).
package printer.ble;

import common.PrintLanguage;
import config.PrinterConfig;

public abstract class PrinterBase {
    public abstract boolean open();

    public abstract boolean close();

    public boolean isConnected() {
        return getConfig() != null;
    }

    public abstract PrinterConfig getConfig();

    public abstract PrintLanguage getLanguage();

    public abstract void setLanguage(PrintLanguage language);

    /** The status byte the printer answers in that language, or -1. */
    public abstract int queryStatus(PrintLanguage language);

    /** The text the printer answers in that language. */
    public abstract String readResponse(PrintLanguage language);

    public abstract boolean writeBytes(byte[] bytes);
}
