// Stand-in for the printer SDK's connection settings (a device SDK that can't be had): what a port
// connects to (an address or a USB device), in which language, and whom it tells. The code also
// names it device.PrinterConfig and printer.config.PrinterConfig; they point here.
package config;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import common.PrintLanguage;
import common.PrinterCallback;
import protocol.ConnectionType;

public class PrinterConfig {
    private Context context;
    private ConnectionType connectionType;
    private String address;
    private String name;
    private PrintLanguage language;
    private PrinterCallback callback;
    private UsbDevice usbDevice;
    private int mtuSize = 20;

    public Context getContext() {
        return context;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public int getConnectType() {
        return connectionType == null ? -1 : connectionType.ordinal();
    }

    public String getAddress() {
        return address;
    }

    /** The device's name, as the port read it when it opened. */
    public String getName() {
        return name;
    }

    public void setDeviceName(String name) {
        this.name = name;
    }

    /** Null until a language is given or detected. */
    public PrintLanguage getLanguage() {
        return language;
    }

    public void setLanguage(PrintLanguage language) {
        this.language = language;
    }

    public PrinterCallback getCallback() {
        return callback;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public int getMtuSize() {
        return mtuSize;
    }

    public static class PrinterBuilder {
        private final PrinterConfig config = new PrinterConfig();

        public PrinterBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public PrinterBuilder setConnectionType(ConnectionType type) {
            config.connectionType = type;
            return this;
        }

        public PrinterBuilder setAddress(String address) {
            config.address = address;
            return this;
        }

        public PrinterBuilder setPrintLanguage(PrintLanguage language) {
            config.language = language;
            return this;
        }

        public PrinterBuilder setCallback(PrinterCallback callback) {
            config.callback = callback;
            return this;
        }

        public PrinterBuilder setUsbDevice(UsbDevice device) {
            config.usbDevice = device;
            return this;
        }

        public PrinterConfig build() {
            return config;
        }
    }
}
