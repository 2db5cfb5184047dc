/*
 * Keeps one Bluetooth printer link through BluManager and offers connect and print as RxJava
 * Observables that each emit one Boolean and then complete. Connect and write work is posted to a
 * dedicated HandlerThread through taskHandler, and toasts go to the main looper. When state is not
 * STATE_CONNECTED, print first reconnects to the MAC saved in SharedPreferencesUtils, then
 * base64-decodes the payload and writes it. After a finished write an auto-disconnect is scheduled
 * on debounceHandler, and the next print cancels it, so prints close together reuse the same link.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import codec.Base64Decoder;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.core.bluetooth.BluException;
import cc.dormerex.lib_print.core.bluetooth.BluManager;
import cc.dormerex.lib_print.core.bluetooth.callback.ConnectCallback;
import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;
import cc.dormerex.lib_print.dialog.MMLoading;
import cc.dormerex.lib_print.exception.PrinterException;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PTBlueToothPrinter {
    public static final String TAG = "PTBlueToothPrinter";

    /**
     * Toasts are posted here so they appear on the UI thread whatever thread print is called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Uses the looper of the thread that builds the singleton, and holds the delayed hide-loading
     * and auto-disconnect runnables.
     */
    private final Handler debounceHandler = new Handler();
    /**
     * Kept as one Runnable instance so that removeCallbacks in print cancels exactly the
     * disconnect a previous write scheduled.
     */
    private final Runnable autoDisconnect = this::disconnect;
    /**
     * Runs connect and write work in order, off the caller's thread; it is started in the instance
     * initializer and quit by release.
     */
    private final HandlerThread handlerThread = new HandlerThread("HMBluetoothPrinter");

    private final Handler taskHandler;

    private MMLoading mmLoading;

    /**
     * Set to CONNECTING when a connect is subscribed, to CONNECTED or back to NONE by the connect
     * result, and to NONE by disconnect; print only checks for CONNECTED.
     */
    private int state = STATE_NONE;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static PTBlueToothPrinter INSTANCE;

    {
        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());
    }


    /**
     * Payloads longer than this many bytes are split into packages, and the same value scales the
     * delay between packages.
     */
    private static  final long MAX_BUF_SIZE = 4 * 1024;

    public static PTBlueToothPrinter getInstance() {
        if (INSTANCE == null) {
            synchronized (PTBlueToothPrinter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PTBlueToothPrinter();
                }
            }
        }
        return INSTANCE;
    }

    public int getState() {
        return state;
    }

    /**
     * Nothing runs until subscription. An empty MAC emits false at once and leaves state alone;
     * otherwise the connect runs on the task thread and emits true, or false on a failure callback
     * or a thrown exception.
     */
    public Observable<Boolean> connect(String mac) {
        return Observable.create(subscriber -> {
            if ("".equals(mac)) {
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }
            state = STATE_CONNECTING;
            taskHandler.post(() -> {
                try {
                    BluManager.getInstance().connect(mac, new ConnectCallback() {
                        @Override
                        public void onConnectFail(String drive, BluException e) {
                            subscriber.onNext(false);
                            subscriber.onComplete();
                            state = STATE_NONE;
                        }

                        @Override
                        public void onConnectSuccess() {
                            // Saving the MAC here lets a later print that finds no live link
                            // reconnect to this device.
                            SharedPreferencesUtils.writePtMac(mac);
                            subscriber.onNext(true);
                            subscriber.onComplete();
                            state = STATE_CONNECTED;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onNext(false);
                    subscriber.onComplete();
                    state = STATE_NONE;
                    CrashReport.postCatchedException(e);
                }
            });
        });
    }

    public void disconnect() {
        BluManager.getInstance().disconnect();
        state = STATE_NONE;
    }


    /**
     * Empty data fails at once with a toast. A pending auto-disconnect is cancelled before the
     * state check, so a link still open from the last print is used instead of being dropped.
     */
    public Observable<Boolean> print(Activity activity, String data) {
        if (TextUtils.isEmpty(data)) {
            toastTips(new PrinterException("打印内容为空"));
            return Observable.just(false);
        }
        debounceHandler.removeCallbacks(autoDisconnect);

        // With no live link it reconnects to the saved MAC and prints only if that emits true; on
        // failure the connecting dialog is replaced by a 2-second message and false is emitted.
        if (STATE_CONNECTED != getState()) {
            if ("".equals(SharedPreferencesUtils.getPtMac())) {
                toastTips(new PrinterException(""));
                return Observable.just(false);
            }

            showLoading(activity, "连接打印机中...");
            return connect(SharedPreferencesUtils.getPtMac())
                    .flatMap(
                            connected -> {
                                if (connected) {
                                    return _print(activity, data);
                                } else {
                                    showLoading(activity, "", 2000);
                                }
                                return Observable.just(false);
                            }
                    );
        } else {
            return _print(activity, data);
        }

    }

    public void release() {
        disconnect();
        handlerThread.quit();
        // The next getInstance builds a printer with a live task thread.
        INSTANCE = null;
    }

    /**
     * Decoding and writing run on the task thread. Success is reported only when current equals
     * total, which is the last package; the dialog hides 1 s later and the link drops 2 s later
     * unless another print cancels it.
     */
    private Observable<Boolean> _print(Activity activity, String data) {
        return Observable.create(subscriber -> {
            showLoading(activity, "");
            taskHandler.post(() -> {
                byte[] bytes;
                try {
                    bytes = dataToByte(data);
                } catch (Exception e) {
                    showLoading(activity, "" + e.getMessage(), 2000);
                    subscriber.onNext(false);
                    subscriber.onComplete();
                    return;
                }
                BluManager.getInstance().write(bytes, isSplitPackage(bytes), getIntervalBetweenTwoPackage(bytes), new WriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (current == total) {
                            debounceHandler.postDelayed(PTBlueToothPrinter.this::hideLoading, 1000);
                            debounceHandler.postDelayed(autoDisconnect, 2000);
                            subscriber.onNext(true);
                            subscriber.onComplete();
                        }
                    }

                    @Override
                    public void onWriteFailure(BluException e) {
                        showLoading(activity, "" + e.getMessage(), 2000);
                        // A failed write drops the link on the next debounceHandler turn, so the
                        // next print reconnects from scratch.
                        debounceHandler.postDelayed(autoDisconnect, 0);
                        subscriber.onNext(false);
                        subscriber.onComplete();
                    }
                });
            });
        });
    }


    private boolean isSplitPackage(byte[] data) {
        return data.length > MAX_BUF_SIZE;
    }

    /**
     * The delay is 30 ms per 4 KB, clamped to 20..50 ms: 8192 bytes gives 8192*30/4096 = 60, which
     * drops to 50; 2048 bytes gives 15, which rises to 20.
     */
    private int getIntervalBetweenTwoPackage(byte[] data) {
        return Math.min(Math.max((int) ((data.length * 30) / MAX_BUF_SIZE), 20), 50);
    }

    /**
     * Uses java.util.Base64 on API 26 and later and the bundled Base64Decoder below that. The
     * decoded bytes are read as UTF-8 and re-encoded in the charset named in getBytes. Any decode
     * or encode failure throws, and _print turns that into a false result.
     */
    private byte[] dataToByte(String  data) throws Exception {

        byte[] bytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder = Base64.getDecoder();
            bytes = new String(decoder.decode(data), StandardCharsets.UTF_8).getBytes("");
        } else {
            bytes = new String(new Base64Decoder().decode(data), StandardCharsets.UTF_8).getBytes("");
        }
        return bytes;
    }

    /**
     * Skipped when PrinterHelper has no application, since the toast needs a context.
     */
    private void toastTips(PrinterException e) {
        if (PrinterHelper.getApplication() == null) {
            return;
        }
        mainHandler.post(() ->
                Toast.makeText(PrinterHelper.getApplication(), e.getMessage(), Toast.LENGTH_SHORT).show()
        );
    }


    private void showLoading(Activity activity, String message) {
        showLoading(activity, message, null);
    }

    /**
     * Each call dismisses the previous dialog and builds a new one on the given activity, so only
     * the latest message shows. A non-null tips goes to show(int), as the error paths do with
     * 2000.
     */
    private void showLoading(Activity activity, String message, Integer tips) {
        if (mmLoading != null) {
            mmLoading.dismiss();
        }
        mmLoading = new MMLoading.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setCancelOutside(false)
                .create();
        if (tips != null) {
            mmLoading.show(tips);
        } else {
            mmLoading.show();
        }
    }

    private void hideLoading() {
        if (mmLoading != null && mmLoading.isShowing()) {
            mmLoading.dismiss();
        }
    }

}
