/*
 * Drives one BLE receipt printer through FastBle. It connects by MAC, sets the MTU, finds which of
 * three known service and write-characteristic pairs the device exposes, turns Base64 print data
 * into bytes and writes them in packets, showing an MMLoading dialog throughout. connect and print
 * return cold Observables, so no work starts until they are subscribed, and the BLE calls run on a
 * private HandlerThread. state, mBLEDevice and the cached UUID pair link connecting and printing:
 * print reconnects when state is not STATE_CONNECTED, and a successful print schedules a
 * disconnect two seconds later, which the next print cancels.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import codec.Base64Decoder;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.dialog.MMLoading;
import cc.dormerex.lib_print.exception.PrinterException;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class HMBluetoothPrinter {

    public static final String TAG = "HMBluetoothPrinter";
    // 已连接
    public static final int STATE_CONNECTED = 2;
    // 连接中
    public static final int STATE_CONNECTING = 1;
    // 未连接
    public static final int STATE_NONE = 0;
    /**
     * Shared instance, built lazily by getInstance and cleared by release.
     */
    private static HMBluetoothPrinter INSTANCE;
    // 符合的打印机
    private static final PrinterUUID
            HPRT = new PrinterUUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-8841-43F4-A8D4-ECBE34729BB3"),
            PTRT = new PrinterUUID("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F"),
            PTRT2 = new PrinterUUID("0000FEE7-0000-1000-8000-00805f9b34fb", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F");
    /**
     * Order matters: _print uses the first pair whose service the connected device exposes.
     */
    private static final List<PrinterUUID> printerList = Arrays.asList(HPRT, PTRT, PTRT2);

    /**
     * Used only to show toasts on the UI thread, whatever thread calls toastTips.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Context context;
    /**
     * The dialog currently shown; each showLoading call replaces it.
     */
    private MMLoading mmLoading;

    /**
     * Device of the current link, set by connect(String) or built from the saved MAC in print;
     * disconnect acts on it.
     */
    private BleDevice mBLEDevice;
    /**
     * Bound to the looper of the thread that constructs the printer; it runs hideLoading and the
     * delayed autoDisconnect.
     */
    private final Handler debounceHandler = new Handler();
    /**
     * Posted after each print and removed at the start of the next, so back-to-back prints keep
     * the link open.
     */
    private final Runnable autoDisconnect = this::disconnect;
    private final HandlerThread handlerThread = new HandlerThread(TAG);
    /**
     * Runs the BLE connect and write calls on handlerThread instead of the subscriber's thread.
     */
    private final Handler taskHandler;

    /**
     * Lazy creation with a second null check under the class lock.
     */
    public static HMBluetoothPrinter getInstance() {
        if (INSTANCE == null) {
            synchronized (HMBluetoothPrinter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HMBluetoothPrinter();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Each instance starts its own thread. release() quits it and drops the shared instance, so
     * handlers made afterwards get a new one.
     */
    public HMBluetoothPrinter() {
        // The thread has to be started before getLooper so that taskHandler has a looper to bind
        // to.
        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());
    }

    // 当前打印机状态
    private int state = STATE_NONE;
    // 已匹配的打印机服务
    private PrinterUUID cacheLinkedPrinterUUID = null;

    /**
     * 获取当前打印机状态
     */
    public int getState() {
        return state;
    }

    /**
     * An empty MAC emits false without touching Bluetooth. Otherwise the device is stored in
     * mBLEDevice for later prints and disconnects; getRemoteDevice throws IllegalArgumentException
     * for a malformed address.
     */
    public Observable<Boolean> connect(String mac) {
        if ("".equals(mac)) {
            return Observable.just(false);
        }
        Log.i(TAG, "连接设备" + mac);
        mBLEDevice = new BleDevice(BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac));
        return connect(mBLEDevice);
    }

    /**
     * state drops to STATE_NONE first, so the next print reconnects even if the link was already
     * gone.
     */
    public void disconnect() {
        state = STATE_NONE;
        if (BleManager.getInstance().isConnected(mBLEDevice)) {
            BleManager.getInstance().disconnect(mBLEDevice);
        }
    }

    public void release() {
        disconnect();
        handlerThread.quit();
        // The next getInstance builds a printer with a live task thread.
        INSTANCE = null;
    }

    /**
     * 连接设备
     */
    private Observable<Boolean> connect(BleDevice bleDevice) {
        // Emits one Boolean: true only after both the link and the MTU change succeed, false if
        // either fails.
        return Observable.create(subscriber -> {
            // The state is marked as connecting when the Observable is subscribed, before the task
            // thread runs the connect.
            state = STATE_CONNECTING;
            taskHandler.post(()->{
                BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {

                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        subscriber.onNext(false);
                        subscriber.onComplete();
                        state = STATE_NONE;
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        Log.i(TAG, "连接成功");
                        // The MAC is saved so connect and print can find this device later. The
                        // UUID cache is cleared so _print detects the services again for this
                        // link.
                        SharedPreferencesUtils.writeMac(bleDevice.getMac());
                        cacheLinkedPrinterUUID = null;
                        // Writes are split into 20-byte packets. MTU 23 is requested, and state
                        // becomes STATE_CONNECTED only once the change is confirmed.
                        BleManager.getInstance().setSplitWriteNum(20);
                        BleManager.getInstance().setMtu(bleDevice, 23, new BleMtuChangedCallback() {
                            @Override
                            public void onSetMTUFailure(BleException exception) {
                                Log.i(TAG, "设置MTU失败");
                                subscriber.onNext(false);
                                subscriber.onComplete();
                                state = STATE_NONE;
                            }

                            @Override
                            public void onMtuChanged(int mtu) {
                                Log.i(TAG, "设置MTU成功");
                                subscriber.onNext(true);
                                subscriber.onComplete();
                                state = STATE_CONNECTED;
                            }
                        });
                    }

                    // Any later drop of the link, requested or not, resets the state so the next
                    // print reconnects.
                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        state = STATE_NONE;
                    }
                });
            });
        });
    }

    /**
     * 打印
     */
    public Observable<Boolean> print(Activity activity, String data) {
        // Empty or null data is rejected with a toast before any connection work starts.
        if (TextUtils.isEmpty(data)) {
            toastTips(new PrinterException("打印内容为空"));
            return Observable.just(false);
        }
        // Cancels the auto-disconnect left pending by the previous print so it cannot cut this
        // print off.
        debounceHandler.removeCallbacks(autoDisconnect);
        if (state != STATE_CONNECTED) {
            // Not connected and no MAC saved: no printer has been chosen yet.
            if ("".equals(SharedPreferencesUtils.getMac())) {
                toastTips(new PrinterException("请连接蓝牙打印机"));
                return Observable.just(false);
            }
            // A device object is built from the saved MAC only when none exists yet.
            if (mBLEDevice == null) {
                mBLEDevice = new BleDevice(BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(SharedPreferencesUtils.getMac()));
            }
            showLoading(activity, "连接打印机中...");
            // Printing runs only after a true connect result. On false, the failure message stays
            // for two seconds and false is emitted.
            return connect(mBLEDevice).flatMap(connected -> {
                if (connected) {
                    return _print(activity, data);
                } else {
                    showLoading(activity, "连接蓝牙打印机失败，请检查设备", 2000);
                    return Observable.just(false);
                }
            });
        } else {
            return _print(activity, data);
        }
    }

    /**
     * Emits one Boolean once the write finishes or fails. Everything after the dialog is shown
     * runs on the task thread.
     */
    private Observable<Boolean> _print(Activity activity, String data) {
        return Observable.create(subscriber -> {
            showLoading(activity, "打印中...");
            taskHandler.post(()->{
                BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(mBLEDevice);
                // Service lookup runs once per connection. The cache is cleared on each successful
                // connect, so later prints on the same link reuse this pair.
                if (cacheLinkedPrinterUUID == null) {
                    // Example: a device exposing only the PTRT2 service fails the HPRT and PTRT
                    // checks and caches PTRT2. A null gatt leaves the cache empty.
                    for (PrinterUUID printer : printerList) {
                        if (bluetoothGatt != null && bluetoothGatt.getService(UUID.fromString(printer.serviceUUID)) != null) {
                            cacheLinkedPrinterUUID = printer;
                            break;
                        }
                    }
                }
                // None of the three pairs matched, so a two-second message is shown and false is
                // emitted without writing.
                if (cacheLinkedPrinterUUID == null) {
                    showLoading(activity, "无法连接到打印机服务，请联系示例科技客服", 2000);
                    subscriber.onNext(false);
                    subscriber.onComplete();
                    return;
                }
                // The first two characters of the device name pick the charset; a missing or
                // shorter name uses the default.
                String deviceName = bluetoothGatt.getDevice().getName();
                // Example: a name starting with "CB" gives "CB" and UTF-8, while a one-letter name
                // gives "" and GB18030.
                String encoding = deviceName != null && deviceName.length() >= 2 ? deviceName.substring(0, 2) : "";
                byte[] bytes;
                // A malformed Base64 string or an unsupported charset lands here, and the
                // exception message is shown for two seconds.
                try {
                    bytes = stringToByte(encoding, data);
                } catch (Exception e) {
                    showLoading(activity, "打印失败：" + e.getMessage(), 2000);
                    subscriber.onNext(false);
                    subscriber.onComplete();
                    return;
                }
                // The two true flags split the bytes into packets, each sent after the previous
                // one succeeds and 20 ms apart; setSplitWriteNum sets the packet size.
                BleManager.getInstance().write(
                        mBLEDevice,
                        cacheLinkedPrinterUUID.serviceUUID,
                        cacheLinkedPrinterUUID.characteristicUUID,
                        bytes,
                        true,
                        true,
                        20,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                                // Called once per packet; only the last, where current equals
                                // total, completes the print. Example: 50 bytes at 20 per packet
                                // gives calls 1 to 3 of 3, and only the third emits true.
                                if (current == total) {
                                    // The dialog closes after one second and the link after two,
                                    // unless another print cancels the disconnect first.
                                    debounceHandler.postDelayed(HMBluetoothPrinter.this::hideLoading, 1000);
                                    debounceHandler.postDelayed(autoDisconnect, 2000);
                                    subscriber.onNext(true);
                                    subscriber.onComplete();
                                }
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                showLoading(activity, "打印失败：" + exception.getDescription(), 2000);
                                // A failed write disconnects at once, so the next print starts
                                // from a fresh connection.
                                debounceHandler.postDelayed(autoDisconnect, 0);
                                subscriber.onNext(false);
                                subscriber.onComplete();
                            }
                        });
            });

        });
    }

    /**
     * Shows no toast when no application is registered with PrinterHelper. Otherwise the toast is
     * posted to the main looper, so callers on any thread can use this method.
     */
    private void toastTips(PrinterException e) {
        if (PrinterHelper.getApplication() == null) {
            return;
        }
        mainHandler.post(() -> Toast.makeText(PrinterHelper.getApplication(), e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * 打印内容base64转换为字节流
     *
     * @param encoding 设备名前两位，为 "CB" 时使用UTF-8，否则使用GB18030
     * @param string   base64编码的打印内容
     */
    private byte[] stringToByte(String encoding, String string) throws Exception {
        // The Base64 payload is decoded and read as UTF-8 text, then encoded again for the
        // printer. Example: a common CJK character is three bytes in UTF-8 but two in GB18030, so
        // only CB devices receive the same three bytes.
        byte[] printText;
        // java.util.Base64 exists only from API 26 (Android O). Older devices use
        // codec.Base64Decoder with the same charset choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder = Base64.getDecoder();
            string = new String(decoder.decode(string), StandardCharsets.UTF_8);
            if (encoding.equals("CB")) {
                printText = string.getBytes(StandardCharsets.UTF_8);
            } else {
                printText = string.getBytes("GB18030");
            }
        } else {
            Base64Decoder base64Decoder = new Base64Decoder();
            string = new String(base64Decoder.decode(string), StandardCharsets.UTF_8);
            if (encoding.equals("CB")) {
                printText = string.getBytes(StandardCharsets.UTF_8);
            } else {
                printText = string.getBytes("GB18030");
            }
        }
        return printText;
    }

    /**
     * 显示加载框
     */
    private void showLoading(Activity activity, String message) {
        showLoading(activity, message, null);
    }

    /**
     * 显示加载框
     *
     * @param time 不为空时，在指定时长后关闭当前加载框
     */
    private void showLoading(Activity activity, String message, Integer time) {
        // Dismisses the previous dialog first so only one is on screen at a time.
        if (mmLoading != null) {
            mmLoading.dismiss();
        }
        mmLoading = new MMLoading.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setCancelOutside(false)
                .create();
        // A non-null time uses the timed show, which, per the javadoc, closes the dialog after
        // that duration.
        if (time != null) {
            mmLoading.show(time);
        } else {
            mmLoading.show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    private void hideLoading() {
        if (mmLoading != null) {
            if (mmLoading.isShowing()) {
                mmLoading.dismiss();
            }
        }
    }

    /**
     * A service UUID and the characteristic written within it, both kept as strings: they are
     * parsed for the service lookup and passed unchanged to write.
     */
    private static class PrinterUUID {
        public String serviceUUID, characteristicUUID;

        public PrinterUUID(String serviceUUID, String characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
        }
    }
}
