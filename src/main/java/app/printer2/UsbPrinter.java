/*
 * Drives a USB printer through the shared PrinterManager2. connect first gets USB permission for a
 * recognised device, then opens a USB connection whose callback reports the outcome to the waiting
 * Observable. A permission request is carried by the PublishSubject in permissionSubject: the
 * broadcast receiver completes it when the system answers and fails it on detach. While that
 * subject is set, ensurePermission starts no other request. prepare registers the receiver for the
 * permission action and for device attach and detach events.
 */
package app.printer2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cc.dormerex.lib_print.ActivityHolder;

import io.sentry.android.core.SentryLogcatAdapter;

import app.printer.PrinterType;

import config.PrinterConfig;

import protocol.ConnectionType;
import common.PrintLanguage;
import common.PrinterCallback;

import error.PrintException;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import printer.PrintTarget;
import printer.PrinterDriver;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class UsbPrinter extends PrinterDriver {
    public final UsbManager usbManager;

    /**
     * Bridges connection callbacks to the Observable created in openConnection: success emits
     * true, failure emits a PrintException and disconnection emits false. Received bytes go into
     * PrinterManager2's buffer, where waitForResponse looks for a reply.
     */
    public class Callback implements PrinterCallback {

        private final ObservableEmitter emitter;

        public Callback(ObservableEmitter emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onConnecting() {
            SentryLogcatAdapter.i("UsbPrinter", "");

        }

        @Override
        public void onConnectFailed() {
            SentryLogcatAdapter.i("UsbPrinter", "");
            this.emitter.onError(new PrintException(""));
            this.emitter.onComplete();
        }

        @Override
        public void onConnected(PrinterConfig config) {
            SentryLogcatAdapter.i("UsbPrinter", "");
            this.emitter.onNext(true);
            this.emitter.onComplete();
        }

        @Override
        public void onDataReceived(byte[] data) {
            PrinterManager2.getInstance().appendBuffer(data);
        }

        @Override
        public void onDisconnected() {
            this.emitter.onNext(false);
            this.emitter.onComplete();
        }

        @Override
        public void onLanguageDetecting() {

        }
    }

    public UsbDevice device;
    public PublishSubject permissionSubject = null;

    /**
     * Passes PrinterManager2.connect a USB config with this device, the target's language and a
     * Callback bound to the emitter. That callback, not this method, completes the emitter.
     */
    private void connectDevice(PrintTarget target, final ObservableEmitter emitter) {
        SentryLogcatAdapter.i("UsbPrinter", "start connect " + this.device.getDeviceName());
        PrinterManager2.getInstance().connect(
                new PrinterConfig.PrinterBuilder()
                        .setContext(this.port.getContext())
                        .setConnectionType(ConnectionType.USB)
                        .setUsbDevice(this.device)
                        .setPrintLanguage(target.getConnType())
                        .setCallback(new Callback(emitter))
                        .build()
        );
    }

    /**
     * A denied permission or a missing device short-circuits to false without touching the
     * connection.
     */
    private ObservableSource openConnection(PrintTarget target, Boolean bool) {
        SentryLogcatAdapter.i("UsbPrinter", "" + bool);
        if (!bool) {
            return Observable.just(false);
        }
        if (this.device == null) {
            return Observable.just(false);
        }
        return Observable.create(emitter -> connectDevice(target, emitter));
    }

    /**
     * Runs language detection on every call, which can wait up to 2 s for the probe reply before
     * the status queries start.
     */
    @Override  
    public PrinterType getType() {

        if (PrinterManager2.getInstance().isConnected()) {
            return PrinterType.fromConnectionType(PrinterManager2.getInstance().detectPrinterLanguage());
        } else {
            return null;
        }
    }

    @Override
    public Observable<Boolean> disconnect() {
        PrinterManager2.getInstance().disconnect();
        return Observable.just(true);
    }

    /**
     * From Android 13 on, the receiver is registered with RECEIVER_NOT_EXPORTED so other apps
     * cannot send to it. Registration errors are printed and ignored.
     */
    @Override
    public void prepare() {
        try {
            IntentFilter intentFilter = new IntentFilter("cc.dormerex.lib_print.USB_PERMISSION");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                port.getContext().registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                port.getContext().registerReceiver(permissionReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UsbPrinter(ActivityHolder port) {
        super(port);
        this.usbManager = (UsbManager) port.getContext().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public Boolean isConnected() {
        return PrinterManager2.getInstance().isConnected();
    }

    /**
     * The permission result feeds openConnection. If an earlier request is still pending,
     * ensurePermission emits false, so this connect also emits false.
     */
    @Override
    public Observable<Boolean> connect(PrintTarget target) {
        super.connect(target);
        return ensurePermission().flatMap(value -> openConnection(target, (Boolean) value));
    }

    /**
     * Applies the detected language to the live connection; does nothing when not connected.
     */
    @Override
    public void onConnected() {
        if (PrinterManager2.getInstance().isConnected()) {
            PrintLanguage detectPrinterLanguage = PrinterManager2.getInstance().detectPrinterLanguage();
            PrinterManager2.getInstance().getConnection().applyLanguage(detectPrinterLanguage);
        }
    }

    /**
     * Emits false when not connected, and an error when the send throws.
     */
    @Override
    public Observable<Boolean> write(byte[] data) {
        boolean sent = false;
        try {

            if (PrinterManager2.getInstance().isConnected()) {
                sent = PrinterManager2.getInstance().writeBytes(data);
            }
        } catch (Exception e) {
            return Observable.error(e);
        }
        return Observable.just(sent);
    }

    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            SentryLogcatAdapter.i("UsbPrinter", "" + action);

            // The system puts the grant result in the "permission" extra. The result goes to the
            // waiting subject, which is then cleared so that a later ensurePermission can ask
            // again.
            if ("cc.dormerex.lib_print.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    boolean booleanExtra = intent.getBooleanExtra("permission", false);

                    SentryLogcatAdapter.i("UsbPrinter", "" + booleanExtra);

                    // the request may already have been dropped, e.g. after the device was detached
                    if (get(UsbPrinter.this) != null) {
                        get(UsbPrinter.this).onNext(Boolean.valueOf(booleanExtra));
                        get(UsbPrinter.this).onComplete();
                        set(UsbPrinter.this, null);
                    }
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                // A newly attached device triggers a permission request only when nothing is
                // connected; the result itself is discarded.
                if (PrinterManager2.getInstance().isConnected()) {
                    return;
                }
                ensurePermission().subscribe(result -> {
                }, error -> {
                });
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                // Detaching closes the shared connection and fails any pending permission request
                // with a PrintException.
                disconnect();
                if (get(UsbPrinter.this) != null) {
                    get(UsbPrinter.this).onError(new PrintException(""));
                    get(UsbPrinter.this).onComplete();
                    set(UsbPrinter.this, null);
                }
            }
        }
    };

    /**
     * Matches the device against a fixed list of vendor and product ID pairs; both IDs must match.
     */
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        return (vendorId == 34918 && productId == 256)
                || (vendorId == 1137 && productId == 85)
                || (vendorId == 6790 && productId == 30084)
                || (vendorId == 26728 && productId == 512)
                || (vendorId == 26728 && productId == 256)
                || (vendorId == 26728 && productId == 768)
                || (vendorId == 26728 && productId == 1024)
                || (vendorId == 26728 && productId == 1280)
                || (vendorId == 26728 && productId == 1536)
                || (vendorId == 1155 && productId == 22304)
                || (vendorId == 1659 && productId == 8965)
                || (vendorId == 4070 && productId == 33054);
    }

    /**
     * Returns the first supported device in the map's iteration order, or null.
     */
    public final UsbDevice findPrinterDevice() {
        for (UsbDevice next : this.usbManager.getDeviceList().values()) {
            if (isSupportedDevice(next)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Also stores the found device in the device field for the later connect. Errors when no
     * supported device is attached, and emits true at once when permission is already held.
     * Otherwise it creates the subject, sends the system request and waits for one value from the
     * receiver.
     */
    public final ObservableSource requestUsbPermission() {
        this.device = findPrinterDevice();
        if (this.device == null) {
            return Observable.error(new PrintException(""));
        }
        if (this.usbManager.hasPermission(this.device)) {
            return Observable.just(true);
        }
        SentryLogcatAdapter.i("UsbPrinter", "" + this.device.getDeviceName());
        permissionSubject = PublishSubject.create();
        // The PendingIntent is mutable and limited to this package, so the system can add the
        // grant result to the broadcast that permissionReceiver gets.
        this.usbManager.requestPermission(this.device, PendingIntent.getBroadcast(this.port.getContext(), 0, new Intent("cc.dormerex.lib_print.USB_PERMISSION").setPackage(this.port.getContext().getPackageName()), PendingIntent.FLAG_MUTABLE));
        return permissionSubject.take(1);
    }

    /**
     * Runs requestUsbPermission lazily on the io scheduler and delivers results on the main
     * thread. A subject that is already set means a request is in progress, so false is emitted
     * instead.
     */
    public Observable ensurePermission() {
        if (permissionSubject != null) {
            return Observable.just(false);
        }
        return Observable.defer(() -> requestUsbPermission()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Static accessors that the anonymous receiver uses to read and reset permissionSubject.
     */
    public static PublishSubject get(UsbPrinter usbPrinter) {
        return usbPrinter.permissionSubject;
    }

    public static void set(UsbPrinter usbPrinter, PublishSubject permissionSubject) {
        usbPrinter.permissionSubject = permissionSubject;
    }
}
