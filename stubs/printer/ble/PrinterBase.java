// Stand-in for the printer SDK's port base (a device SDK that can't be had): what BlePort,
// transport.ClassicPort and UsbConnection answer. A port counts as open while it holds its config
// (close drops it). The SDK names three calls twice (queryStatus/getPrinterStatus,
// readResponse/getPrinterModel, writeBytes/send): each port writes one form of each pair, the
// other hands on to it.
package printer.ble;

import java.io.IOException;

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

    /** Takes the language the printer was found to speak. */
    public void applyLanguage(PrintLanguage language) {
        setLanguage(language);
    }

    /** The status byte the printer answers in that language, or -1. */
    public int queryStatus(PrintLanguage language) {
        try {
            return getPrinterStatus(language);
        } catch (IOException e) {
            return -1;
        }
    }

    public int getPrinterStatus(PrintLanguage language) throws IOException {
        return queryStatus(language);
    }

    /** The text the printer answers in that language. */
    public String readResponse(PrintLanguage language) {
        try {
            return getPrinterModel(language);
        } catch (IOException e) {
            return "";
        }
    }

    public String getPrinterModel(PrintLanguage language) throws IOException {
        return readResponse(language);
    }

    public boolean writeBytes(byte[] bytes) {
        try {
            return send(bytes);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean send(byte[] bytes) throws IOException {
        return writeBytes(bytes);
    }
}
