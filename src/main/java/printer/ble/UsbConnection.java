/*
 * Drives a USB printer through Android's USB host API. The constructor takes the device, callback
 * and language from PrinterConfig and registers a receiver for permission results and detaches.
 * open asks for permission if needed, and the receiver then calls open again on a new thread. open
 * then claims the printer interface, picks bulk endpoints, settles the print language by probing
 * status, reads the model through a control transfer and starts ReadThread. Once ReadThread runs,
 * replies reach the status and model queries through readStream under lock; before that, the
 * queries poll the read endpoint themselves. Callbacks are always posted to the main thread.
 */
package printer.ble;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import io.sentry.android.core.SentryLogcatAdapter;

import config.PrinterConfig;
import common.DebugLog;
import common.HexFormatter;
import common.ByteUtil;
import common.MainThread;
import common.PrintLanguage;
import common.PrinterCallback;
import common.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class UsbConnection extends PrinterBase {

    /**
     * Taken from the config; open needs it for the USB service and permission intent, and close
     * needs it to unregister the receiver.
     */
    public Context context;
    public final static String TAG = "";

    /**
     * Set by open and released and nulled by close; send and queryUsbModel throw IOException while
     * it is null.
     */
    public UsbDeviceConnection usbConnection;
    public UsbManager usbManager;
    public UsbDevice usbDevice;

    public UsbInterface usbInterface; // USB interface;
    public UsbEndpoint readEndpoint; //Input endpoint;
    public UsbEndpoint writeEndpoint; //Output endpoint;

    /**
     * send splits data into pieces of this size. readBuffer is sized from it once, when the fields
     * are initialised in order, so changing chunkSize later does not resize readBuffer.
     */
    public int chunkSize = 64; //Default value
    /**
     * Volatile because open, the detach broadcast and close change it on different threads while
     * send's loop reads it.
     */
    public volatile boolean connected = false;

    public PrintLanguage language = null;
    public PrinterConfig config = null;
    public PrinterCallback callback;
    /**
     * Guards readStream. ReadThread calls notifyAll after each append, and the status and model
     * queries wait on this lock for a reply.
     */
    public final Object lock = new Object();
    /**
     * Collects every byte ReadThread reads; each query resets it first, so a reply isn't mixed
     * with data left from earlier.
     */
    public ByteArrayOutputStream readStream = new ByteArrayOutputStream();
    public byte[] readBuffer = new byte[chunkSize];

    /**
     * With a null config nothing is set and no receiver is registered.
     */
    public UsbConnection(PrinterConfig printerConfig) {
        if (printerConfig != null) {
            config = printerConfig;
            context = printerConfig.getContext();
            usbDevice = config.getUsbDevice();
            callback = config.getCallback();
            language = config.getLanguage();
            registerReceiver(context);
        }

    }

    /**
     * Handles two broadcasts. A permission result runs open on a new thread when granted, because
     * open does blocking transfers and onReceive runs on the main thread; a refusal reports
     * onConnectFailed. A detach of the current device clears connected and reports onDisconnected.
     */
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SentryLogcatAdapter.d(getClass().getName(), action);
            if (ACTION_USB_PERMISSION.equals(action)) {//Result of the USB permission request.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The device from the grant replaces usbDevice, so the following open works on
                    // the device the permission was given for.
                    usbDevice = device;
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        DebugLog.log(TAG, "Allow USB Permission");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                open();
                            }
                        });
                        thread.start();
                    } else {
                        SentryLogcatAdapter.e(TAG, "permission denied for accessory ");
                        notifyError();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {//The USB printer is disconnected.
                SentryLogcatAdapter.e(TAG, "USB Device Detached");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Detaches of other USB devices are ignored; only the one this object opened
                // changes state.
                if (device.equals(usbDevice)) {
                    connected = false;
                }
                if (device.equals(usbDevice) && callback != null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDisconnected();
                        }
                    });
                }
            }
        }
    };

    /**
     * Probes ESC, CPCL, TSC and ZPL in that order and keeps the first that returns a status other
     * than -1. open calls this before ReadThread exists, so each probe polls the endpoint, and a
     * silent language costs about two seconds before the next is tried. If all four are silent,
     * the IOException makes open fail.
     */
    private void selectLanguage() throws IOException {
        if (getPrinterStatus(PrintLanguage.ESC) != -1) {
            applyLanguage(PrintLanguage.ESC);
        } else if (getPrinterStatus(PrintLanguage.CPCL) != -1) {
            applyLanguage(PrintLanguage.CPCL);
        } else if (getPrinterStatus(PrintLanguage.TSC) != -1) {
            applyLanguage(PrintLanguage.TSC);
        } else if (getPrinterStatus(PrintLanguage.ZPL) != -1) {
            applyLanguage(PrintLanguage.ZPL);
        } else {
            throw new IOException("No printer language detected");
        }
    }

    /**
     * Posts onConnectFailed to the main thread; without a callback it does nothing.
     */
    private void notifyError() {
        if (callback != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFailed();
                }
            });
        }
    }


    /**
     * Stores the language both here and in config, so later users of the config see the detected
     * value. Then it posts onConnected; reaching onConnected therefore means the language is
     * settled.
     */
    public void applyLanguage(PrintLanguage language) {
        this.language = language;
        config.setLanguage(language);
        if (callback != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnected(config);
                }
            });
        }
    }

    /**
     * Unregisters the receiver first, ignoring failures such as a receiver that was never
     * registered. It then stops the reader and drops all references. It returns false when open
     * never claimed an interface, and true after releasing and closing the device.
     */
    @Override
    public synchronized boolean close() {

        SentryLogcatAdapter.e(TAG, "close");
        try {
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "close" + e.getMessage());
        }
        config = null;
        connected = false;
        // stopReading ends the loop after its current transfer, which times out within 200 ms; the
        // interrupt is sent as well.
        if (readThread != null) {
            readThread.stopReading();
            readThread.interrupt();
            readThread = null;
        }
        language = null;

        if (usbManager != null) {
            usbManager = null;
        }
        if (usbDevice != null) {
            usbDevice = null;
        }
        // The manager and device are already cleared at this point, so even a false return leaves
        // the object without its device.
        if (usbInterface == null || usbConnection == null) {
            return false;
        }
        usbConnection.releaseInterface(usbInterface);
        usbConnection.close();
        usbConnection = null;
        usbInterface = null;
        readEndpoint = null;
        writeEndpoint = null;
        return true;
    }


    @Override
    public PrintLanguage getLanguage() {
        return this.language;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }


    @Override
    public PrinterConfig getConfig() {
        return this.config;
    }

    /**
     * Returns an empty string for a null language. Otherwise it clears readStream, sends the model
     * query for ESC, TSC or CPCL (none for ZPL) and waits up to two seconds for a reply. The reply
     * bytes are decoded with the platform's default charset, and an empty string comes back when
     * nothing arrives.
     */
    @Override
    public String getPrinterModel(PrintLanguage printLanguage) throws IOException {
        if (printLanguage == null) {
            return "";
        }
        synchronized (lock) {
            if (readStream.size() > 0) {
                readStream.reset();
                DebugLog.log(TAG, "byteArrayOutputStream getPrinterModel reset size:" + readStream.size());
            }
        }
        switch (printLanguage) {
            case ESC:
                byte[] command = {};
                send(command);
                break;
            case TSC:
                byte[] command1 = {};
                send(command1);
                break;
            case CPCL:
                byte[] command2 = {};
                send(command2);
                break;
            default:
        }
        long timeout = SystemClock.elapsedRealtime() + 2000;
        int status = -1;
        byte[] bt = new byte[32];
        // Without a reader, reads up to 32 bytes directly, retrying every 100 ms until the
        // deadline; each transfer may itself block for up to two seconds.
        if (readThread == null) { // If you don't use readThread to read data, do the following
            do {
                if (readEndpoint == null) {
                    throw new IOException("Please connect Printer first...");
                }
                status = usbConnection.bulkTransfer(readEndpoint, bt, 32, 2000);
                if (status > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeout > SystemClock.elapsedRealtime());
        } else {
            // With a reader, waits on lock in 500 ms slices until any byte arrives or the deadline
            // passes, then takes everything collected so far.
            synchronized (lock) {
                while (readStream.size() == 0 && timeout > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {

                    }
                }
                if (readStream != null && readStream.size() > 0) {
                    status = readStream.size();
                    bt = readStream.toByteArray();
                }
            }
            if (bt != null) {
                DebugLog.print("model length" + status + "\thex:\t" + HexFormatter.toHex(bt));
            }
        }
        if (status > 0) {
            // In the polling path bt holds 32 bytes but only the first status bytes are valid; for
            // example, a 12-byte reply keeps bt[0..11].
            return new String(ByteUtil.copyRange(bt, 0, status));
        }
        return "";
    }

    /**
     * Throws IOException unless the connection and both endpoints exist, and returns -1 for a null
     * language. It writes the status query for the language, waits up to two seconds for a reply
     * and hands the bytes to ResponseParser. It returns -1 when nothing arrives, which
     * selectLanguage reads as the printer not speaking that language.
     */
    @Override
    public int getPrinterStatus(PrintLanguage printLanguage) throws IOException {
        if (writeEndpoint == null || readEndpoint == null || usbConnection == null) {
            throw new IOException("Please connect Printer First...");
        }
        int status = -1;
        if (printLanguage == null) {
            return status;
        }
        synchronized (lock) {
            if (readStream.size() > 0) {
                readStream.reset();
                DebugLog.log(TAG, "byteArrayOutputStream getPrinterStatus reset size:" + readStream.size());
            }
        }
        switch (printLanguage) {
            case ESC:
                byte[] command = {};
                usbConnection.bulkTransfer(writeEndpoint, command, 3, 1000);
                break;
            case TSC:
                DebugLog.log(TAG, " getPrinterStatus TSC bulkTransfer:" + readEndpoint);
                byte[] command1 = {};
                usbConnection.bulkTransfer(writeEndpoint, command1, 5, 1000);
                break;
            case CPCL:
                byte[] command2 = {};
                usbConnection.bulkTransfer(writeEndpoint, command2, 2, 1000);
                break;
            case ZPL:
                // ZPL's query goes through send, so it is split into chunks and retried like print
                // data; the other languages use a single direct transfer.
                send("".getBytes());
                break;
            default:
        }

        long timeout = SystemClock.elapsedRealtime() + 2000;
        // The polling path reads a single status byte; the reader path replaces bt with everything
        // collected.
        byte[] bt = new byte[1];
        if (readThread == null) { // If you don't use readThread to read data, do the following
            do {
                if (readEndpoint == null) {
                    throw new IOException("Please connect Printer first...");
                }
                DebugLog.log(TAG, " getPrinterStatus bulkTransfer:" + readEndpoint);
                status = usbConnection.bulkTransfer(readEndpoint, bt, 1, 2000);
                if (status > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            } while (timeout > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                // For ZPL the loop checks only the deadline, so it waits the full two seconds even
                // after notifyAll and then takes everything gathered in that time.
                if (printLanguage == PrintLanguage.ZPL) {
                    while (timeout > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                } else {
                    // The other languages stop waiting as soon as any byte has arrived.
                    while (readStream.size() == 0 && timeout > SystemClock.elapsedRealtime()) {
                        try {
                            DebugLog.log(TAG, "byteArrayOutputStream getPrinterStatus wait:" + readStream.size());
                            lock.wait(500);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
                DebugLog.log(TAG, "byteArrayOutputStream getPrinterStatus size:" + readStream.size());
                if (readStream != null && readStream.size() > 0) {
                    status = readStream.size();
                    bt = readStream.toByteArray();
                }

            }
        }
        if (status > 0) {
            return ResponseParser.parseStatus(bt, printLanguage);
        }
        return -1;
    }

    /**
     * Returns true only when the device is claimed, both bulk endpoints are found, the language
     * step succeeds and the reader has started. Without permission it requests it and returns
     * false at once; the broadcast then calls open again. A null device or a missing endpoint
     * reports onConnectFailed.
     */
    @Override
    public boolean open() {

        // Fetched lazily; close nulls it, so a later open fetches it again.
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        if (usbDevice != null) {
            if (callback != null) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnecting();
                    }
                });
            }
            // Get permission
            if (usbManager.hasPermission(usbDevice)) {//Determine whether there is permission
                // Keeps the first interface of class 7, or else the last interface examined. With
                // classes 3, 7, 8 it picks index 1; with classes 3, 8 it also ends on index 1.
                // With no interfaces it stays null and the endpoint check below fails.
                UsbInterface usbInterface = null;
                int interfaceCount = usbDevice.getInterfaceCount();
                for (int i = 0; i < interfaceCount; i++) {
                    UsbInterface tempIf = usbDevice.getInterface(i);
                    usbInterface = tempIf;
                    if (tempIf.getInterfaceClass() == 7) {//USB printer interface class
                        break;
                    }
                }
                if (usbInterface != null) {
                    this.usbInterface = usbInterface;
                    this.usbConnection = null;
                    this.usbConnection = usbManager.openDevice(usbDevice);//open device
                    // The true flag lets Android detach a kernel driver holding the interface.
                    if (this.usbConnection != null && this.usbConnection.claimInterface(usbInterface, true)) {
                        int endCount = usbInterface.getEndpointCount();
                        // If the interface has several bulk endpoints per direction, the last OUT
                        // and the last IN one found are used.
                        for (int i = 0; i < endCount; i++) {//Receive and send through the endpoints
                            UsbEndpoint ep = usbInterface.getEndpoint(i);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    this.writeEndpoint = ep;
                                } else {
                                    this.readEndpoint = ep;
                                }
                            }
                        }
                    }
                }
            } else {
                SentryLogcatAdapter.e(TAG, "USB is not permission");
                // The broadcast carries ACTION_USB_PERMISSION, which the receiver registered in
                // the constructor listens for.
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                // Permission is requested, after the request result is obtained, the corresponding status is obtained in the broadcast usbReceiver;
                usbManager.requestPermission(usbDevice, permissionIntent);
                return false;
            }
        } else {
            SentryLogcatAdapter.e(TAG, "USB devices is null");
            notifyError();
            return false;
        }

        //Exception feedback
        if (writeEndpoint == null || readEndpoint == null) {
            if (writeEndpoint == null) {
                DebugLog.print("输出断点为空");
            }
            if (readEndpoint == null) {
                DebugLog.print("输入断点为空");
            }
            notifyError();
            return false;
        }
        try {
            // Language detection and applyLanguage run only when a callback is set; without one
            // the language stays as configured and onConnected is never posted.
            if (callback != null) {

                if (language == null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLanguageDetecting();
                        }
                    });
                    selectLanguage();
                } else {
                    applyLanguage(language);
                }
            }
        } catch (IOException e) {
            notifyError();
            return false;
        }
        // A failed model query is only printed; the connection still proceeds.
        try {
            queryUsbModel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reader starts only after probing, so the probes above don't compete with it for the
        // read endpoint. connected is set last.
        readThread = new ReadThread();
        readThread.start();
        connected = true;
        return true;
    }

    @Override
    public void setLanguage(PrintLanguage language) {
        this.language = language;
    }

    /**
     * A null data array throws RuntimeException and a missing connection throws IOException. The
     * data goes out in chunkSize pieces with a one-second timeout each, and a failed piece is
     * retried after 50 ms with no limit while connected stays true. For example, 150 bytes with
     * chunks of 64 go out as 64, 64 and 22 and return true only when all 150 are acknowledged.
     * While connected is false, as during open's probes or after a detach, the loop stops after
     * its first attempt.
     */
    @Override
    public boolean send(byte[] data) throws IOException {
        if (data == null) {
            throw new RuntimeException("data is empty");
        }
        if (usbConnection == null) {
            throw new IOException("no connect");
        }
        List<byte[]> list = ByteUtil.split(data, chunkSize);
        int result = 0;
        int lengthsend = 0;
        // A chunk is only advanced past once it was transferred; failed chunks are retried
        for (int i = 0; i < list.size(); ) {
            result = usbConnection.bulkTransfer(writeEndpoint, list.get(i), list.get(i).length, 1000);
            SentryLogcatAdapter.e(TAG, "send result" + result);
            if (result > 0) {
                lengthsend += result;
                i++;
            } else {
                SentryLogcatAdapter.e(TAG, "send error");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
            }
            if (!connected) {
                SentryLogcatAdapter.e(TAG, "Interrupt transmission");
                break;
            }

        }
        list.clear();
        if (lengthsend == data.length) {
            SentryLogcatAdapter.e(TAG, "send success");
            return true;
        }

        return false;

    }

    /**
     * Sends a class-specific device-to-host request to the interface; with request 0 this is the
     * printer class GET_DEVICE_ID. Its reply opens with a two-byte length, which is why the string
     * starts at offset 2. The interface id goes in the high byte of the index, so id 1 gives
     * 0x100. It returns an empty string when nothing is read.
     */
    public String queryUsbModel() throws IOException {
        String printerModel = "";
        if (usbConnection == null) {
            throw new IOException("no connect");
        }
        byte[] x = new byte[256];
        int status = usbConnection.controlTransfer(0xA1, 0, 0, (usbInterface.getId()) << 8, x, 256, 2000);
        if (status > 0) {
            DebugLog.log("hex \t", HexFormatter.toHex(x));
            printerModel = new String(x, 2, status - 2);
            DebugLog.print(printerModel);
        }
        return printerModel;
    }

    /**
     * A registration failure is only logged, so the object still works but receives no permission
     * or detach broadcasts.
     */
    public final void registerReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            DebugLog.print(e.getMessage());
        }

    }

    /**
     * Kept only from the last permission request made in open.
     */
    public PendingIntent permissionIntent;//Broadcasting of authorization information

    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public ReadThread readThread = null;

    /**
     * Loops while running, reading into readBuffer with a 200 ms timeout so stopReading takes
     * effect quickly. Each read is appended to readStream, waiters on lock are woken and the bytes
     * are posted to onDataReceived. Any exception ends the thread and reports onDisconnected.
     */
    public class ReadThread extends Thread {
        public boolean running = true;

        public void stopReading() {
            running = false;
        }

        public void run() {
            try {
                while (running) {
                    if (usbConnection != null) {
                        int status = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 200);
                        DebugLog.print("" + status);
                        if (status > 0) {
                            synchronized (lock) {
                                // The copy is needed because readBuffer is overwritten by the next
                                // transfer, while the posted runnable uses the data later.
                                byte[] data = ByteUtil.copyRange(readBuffer, 0, status);
                                readStream.write(data);
                                DebugLog.log(TAG, "byteArrayOutputStream write size:" + readStream.size());
                                lock.notifyAll();
                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onDataReceived(data);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.log(TAG, "");
                            callback.onDisconnected();
                        }
                    });
                }
            }
        }
    }
}
