// Stand-in for usb-serial-for-android (MIT; not served by Maven Central): a serial driver bound
// to one USB device. Only the calls the code makes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
