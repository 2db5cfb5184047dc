// Stand-in for usb-serial-for-android (MIT; not served by Maven Central): the CDC ACM driver over
// Android's UsbDeviceConnection. A device with a CDC data interface has one port: open claims
// the interfaces, setParameters sends SET_LINE_CODING, setDTR/setRTS SET_CONTROL_LINE_STATE, and
// read waits for the next bulk IN transfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public static boolean probe(UsbDevice device) {
        return find(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface find(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbRequest readRequest;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            dataInterface = find(device, UsbConstants.USB_CLASS_CDC_DATA);
            // Single-interface devices take line settings on the data interface.
            controlInterface = find(device, UsbConstants.USB_CLASS_COMM);
            if (controlInterface == null) {
                controlInterface = dataInterface;
            }
            if (dataInterface == null || !connection.claimInterface(controlInterface, true)
                    || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                }
            }
            if (readEndpoint == null) {
                throw new IOException("No bulk IN endpoint");
            }
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Not open");
            }
            int length = Math.min(dest.length, readEndpoint.getMaxPacketSize());
            if (timeout != 0) {
                return connection.bulkTransfer(readEndpoint, dest, length, timeout);
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
            if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
                throw new IOException("USB read failed");
            }
            return buffer.position();
        }

        /**
         * Baud rates of zero or below, and data bits outside 5 to 8, go to the device unchecked in
         * this stub, unlike usb-serial-for-android, which throws IllegalArgumentException first.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // stop bits 1, 1.5 (3), 2 are sent as 0, 1, 2.
            byte stop = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stop, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            if (connection == null || connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value,
                    controlInterface.getId(), data, length, TIMEOUT) < 0) {
                throw new IOException("Control transfer " + request + " failed");
            }
        }
    }
}
