/*
 * Drives one printer driver, created at construction from the connection type, through connecting,
 * printing and idle disconnection, showing progress and reporting results. print runs a job in
 * normal or long-connect mode; both check the live connection, drop it if it serves another
 * target, connect if needed and write the job's bytes through the driver. The success and error
 * handlers clear the printing flag and schedule the idle task, which closes only Bluetooth links.
 * The printing flag lets one job run at a time, and longConnected, set by a job with timeout -1,
 * gates reconnectLongConnect.
 */
package printer;

import android.os.Handler;
import android.text.TextUtils;

import cc.dormerex.lib_print.ActivityHolder;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import dialog.ProgressDialogHelper;
import error.PrintException;
import printer2.BluetoothPrinter;
import app.printer.ConnectionState;
import app.printer.ConnectionType;
import app.printer.PrinterType;
import common.ByteUtil;
import sunmi.SunmiPrinter;
import app.printer2.UsbPrinter;
import app.tracking.EventTracker;
import dornelio.WifiPermissionTask;

public class PrinterManager2 {

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this manager, and that thread must have one.
     */
    public final Handler handler = new Handler();
    public ActivityHolder port;
    public ConnectionType connectionType;
    public PrinterDriver driver;

    public boolean longConnected = false;
    /**
     * Set by print and cleared in onPrintSuccess or onPrintError; while it is true, further print
     * calls return false at once.
     */
    public volatile boolean printing = false;

    // Bluetooth connections are closed once the job's idle timeout has passed
    public final Runnable idleTask = () -> {

        // USB, Sunmi and Wi-Fi connections stay open after the timeout.
        if (connectionType == ConnectionType.CLASSIC_BLUETOOTH ||
                connectionType == ConnectionType.LOWER_BLUETOOTH)
            disconnectDriver();

    };


    public PrinterManager2(ActivityHolder port, ConnectionType type) {
        this.connectionType = type;
        this.port = port;
        createDriver(port);
    }

    public PrinterType getDeviceType() {
        return driver.getType();
    }


    public synchronized Observable<Boolean> connect(PrintTarget target) {
        ProgressDialogHelper.showLoading(port.getActivity(), "连接中...");
        // One attempt only; failure shows a toast and emits false, and only success calls
        // driver.onConnected.
        return connectWithRetry(target, 1)
                .flatMap(success -> {
                    if (!success) {
                        ProgressDialogHelper.showToast(port.getActivity(), "连接失败", 2);
                    } else {
                        driver.onConnected();
                        ProgressDialogHelper.showToast(port.getActivity(), "连接成功", 2);
                    }
                    return Observable.just(success);
                }).onErrorResumeNext(error -> {
                    ProgressDialogHelper.showToast(port.getActivity(), "连接失败：" + error.getMessage(), 2);
                    // The error is rethrown after the toast so the subscriber still sees it.
                    return Observable.error(error);
                });
    }


    public synchronized Observable<Boolean> disconnectDriver() {
        SentryLogcatAdapter.i("PrinterPort", "start disconnect");
        return driver.disconnect();
    }

    public final ObservableSource<Boolean> reconnectIfTargetChanged(PrintJob task, Boolean success) {
        // Only a live connection is dropped, followed by a one-second pause; if the driver's
        // current target has an empty address, every job counts as the same target and the link is
        // kept.
        if (success && driver.target != null && !driver.target.isSameAs(task)) {
            return disconnectDriver().delay(1, TimeUnit.SECONDS);
        }
        return Observable.just(success);
    }

    public final ObservableSource<Boolean> checkConnected(Boolean success) {
        // Ignores the incoming value and re-reads the driver, so a disconnect made in the previous
        // step is seen here.
        return Observable.just(driver.isConnected());
    }

    public final ObservableSource<Boolean> connectForPrint(PrintJob task, Boolean success) {
        if (!success) {
            ProgressDialogHelper.showLoading(port.getActivity(), "连接中...");
            // Not connected: up to two connect attempts against the job's own target.
            return connectWithRetry(task, 2);
        }
        return Observable.just(true);
    }

    public final Observable<Boolean> connectAndCheck(PrintJob task) {
        // Example: connected to address A, job for B: disconnect, wait one second, read
        // isConnected again, and connect to B with two attempts if it reports false.
        return Observable.just(driver.isConnected())
                .flatMap(success -> reconnectIfTargetChanged(task, success))
                .flatMap(this::checkConnected)
                .flatMap(success -> connectForPrint(task, success));
    }

    public final ObservableSource<Boolean> onPrintSuccess(PrintJob task, Boolean success) {
        reportPrintEvent(task, success);
        printing = false;
        // The loading dialog closes after one second and the idle disconnect is scheduled with the
        // job's timeout.
        handler.postDelayed(ProgressDialogHelper::dismiss, 1000);
        handler.postDelayed(idleTask, task.getTimeout());
        return Observable.just(success);
    }

    public final ObservableSource<Boolean> onPrintError(PrintJob task, Throwable error) {
        reportPrintEvent(task, false);
        // The raw job content goes to Sentry for every failure, PrintException included.
        Sentry.captureMessage(task.content);
        // Only errors other than PrintException go to Sentry.captureException.
        if (!(error instanceof PrintException)) {
            Sentry.captureException(error);
        }
        printing = false;
        String msg = error.getMessage();
        // A message can be null, so the exception's toString stands in for the toast text.
        if (msg == null) msg = error.toString();
        ProgressDialogHelper.showToast(port.getActivity(), String.format("打印失败：%s", msg), 2000);
        handler.postDelayed(idleTask, task.getTimeout());
        return Observable.error(error);
    }

    public synchronized Observable<Boolean> print(PrintJob task) {
        // Empty or null content returns false before the printing flag is touched, so no handler
        // runs and any pending idle task stays scheduled.
        if (TextUtils.isEmpty(task.content)) return Observable.just(false);
        SentryLogcatAdapter.i("PrinterPort", "start print " + connectionType);
        if (printing) {
            return Observable.just(false);
        }
        printing = true;
        // A pending idle disconnect from an earlier job is cancelled so it cannot close the link
        // mid-print.
        handler.removeCallbacks(idleTask);
        return printByMode(task)
                .flatMap(success -> onPrintSuccess(task, success))
                .onErrorResumeNext(error -> onPrintError(task, error));
    }

    public final Observable<Boolean> printNormal(PrintJob task) {
        // Connection errors here go straight to onPrintError without a reconnect cycle.
        return connectAndCheck(task).flatMap(success -> sendJobAfterConnect(task, success));
    }

    public final ObservableSource<Boolean> sendJobAfterConnect(PrintJob task, Boolean success) {
        return sendJob(task, success);
    }

    public final ObservableSource<Boolean> writeOrRetry(PrintJob task, Boolean success) {
        if (success) {
            return sendJob(task, success);
        } else {
            return retryPrintAfterReconnect(task);
        }
    }

    public final Observable<Boolean> printByMode(PrintJob task) {
        if (task.longConnect) {
            return printLongConnect(task);
        }
        return printNormal(task);
    }

    public final Observable<Boolean> printLongConnect(PrintJob task) {
        return connectAndCheck(task)
                .onErrorReturnItem(false)
                .flatMap(success -> writeOrRetry(task, success));
    }

    public final ObservableSource<Boolean> onLongConnectError(Throwable error) {
        if (error instanceof PrintException) {
            // Clearing the flag makes reconnectLongConnect return false until a later job with
            // timeout -1 sets it again; other errors keep it.
            longConnected = false;
        }
        return Observable.error(error);
    }

    public final ObservableSource<Boolean> ensureConnected(Boolean success) {
        if (success) {
            return Observable.just(true);
        }
        // Reconnects to the target of the last connect, with one attempt.
        return connectWithRetry(driver.target, 1)
                .onErrorResumeNext(error -> onLongConnectError(error));
    }

    public synchronized Observable<Boolean> reconnectLongConnect() {
        // Needs an earlier connect target and a job with timeout -1 that reached sendJob with
        // success true; otherwise emits false without touching the driver.
        if (driver.target == null || !longConnected) {
            return Observable.just(false);
        }
        SentryLogcatAdapter.i("PrinterPort", "reconnect when long connect");
        return Observable.just(driver.isConnected()).flatMap(success -> ensureConnected(success));
    }

    public final ObservableSource<Boolean> connectForRetry(PrintJob task, Boolean success) {
        ProgressDialogHelper.showLoading(port.getActivity(), "连接中...");
        return connectWithRetry(task, 1);
    }

    public final ObservableSource<Boolean> printIfConnected(PrintJob task, Boolean success) {
        if (!success) {
            return Observable.just(false);
        }
        return sendJob(task, success);
    }

    public final Observable<Boolean> retryPrintAfterReconnect(PrintJob task) {
        SentryLogcatAdapter.i("PrinterPort", "retry print once after prepare failure reconnect");
        ProgressDialogHelper.showLoading(port.getActivity(), "重新连接打印机...");
        return disconnectDriver()
                .onErrorReturnItem(false)
                .delay(300, TimeUnit.MILLISECONDS)
                .flatMap(success -> connectForRetry(task, success))
                .flatMap(success -> printIfConnected(task, success));
    }

    public synchronized Observable<HashMap> chooseDevice() {
        return driver.chooseDevice();
    }

    /**
     * The printer's settings are its driver's device choice (the Bluetooth scanner screen, or the
     * Wi-Fi setup screen for a Wi-Fi printer).
     */
    public Observable<HashMap> openSettings() {
        return chooseDevice();
    }

    public final void reportPrintEvent(PrintJob task, boolean success) {
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", "蓝牙打印-产地通-打印体");
        params.put("text1_field", task.getConnType().name());
        params.put("digit1_field", task.timeout);
        params.put("has_result", success ? 1 : 0);
        // Re-encodes the job through toBytes, so an image job loads and encodes its bitmap a
        // second time for the hex dump.
        params.put("print_body", ByteUtil.toHexString(task.toBytes()));
        params.put("print_body_origin", task.content);
        EventTracker.getInstance().track(params);
    }

    public Observable<Boolean> write(byte[] buffer) {
        SentryLogcatAdapter.i("PrinterPort", "写入数据" + ByteUtil.toHexString(buffer));
        return driver.write(buffer);
    }

    public final Observable<Boolean> sendJob(PrintJob task, Boolean success) {
        // The success flag only decides whether long-connect mode turns on, and only for a job
        // with timeout -1; the bytes are written either way, even an empty array from a failed
        // encoding.
        if (Boolean.TRUE.equals(success) && !longConnected && task.timeout == -1) {
            longConnected = true;
        }
        byte[] data = task.toBytes();
        SentryLogcatAdapter.i("PrinterPort", "start write " + data.length);
        ProgressDialogHelper.showLoading(port.getActivity(), "打印中...");
        return driver.write(data);
    }

    public final synchronized Observable<Boolean> connectWithRetry(PrintTarget target, int retry) {
        SentryLogcatAdapter.i("PrinterPort", "start connect");
        return driver.connect(target)
                .flatMap(connected -> retryIfFailed(retry, target, connected))
                .onErrorResumeNext(error -> retryOnError(retry, target, error));
    }

    public final ObservableSource<Boolean> retryIfFailed(int retry, PrintTarget target, Boolean connected) {
        // Example with retry 2: the first connect emits false, so one more call with retry 1 runs,
        // and its result, true or false, is emitted as is.
        if (!connected && retry > 1) {
            return connectWithRetry(target, retry - 1);
        }
        return Observable.just(connected);
    }

    public final ObservableSource<Boolean> retryOnError(int retry, PrintTarget target, Throwable e) {
        // PrintException errors fail at once without further attempts; other errors retry while
        // the count is above one.
        if (!(e instanceof PrintException) && retry > 1) {
            return connectWithRetry(target, retry - 1);
        }
        SentryLogcatAdapter.i("PrinterPort", String.format("connect error: %s", e.toString()));
        return Observable.error(e);
    }

    public ConnectionState getConnectionState() {
        // A driver that reports not connected gives UNKNOWN, not DISCONNECTED.
        if (!driver.isConnected()) {
            return ConnectionState.UNKNOWN;
        }
        try {
            PrinterType type = driver.getType();
            // A connected driver counts as CONNECTED only if it reports a type; the base
            // PrinterDriver returns null.
            if (type != null) {
                return ConnectionState.CONNECTED;
            } else {
                return ConnectionState.DISCONNECTED;
            }
        } catch (Throwable e) {
        }
        // Also reached when getType throws, since that exception is swallowed.
        return ConnectionState.DISCONNECTED;
    }

    public void prepareDriver() {
        driver.prepare();
    }

    public final void createDriver(ActivityHolder port) {
        // Each connection type gets its own driver; an unlisted type leaves driver null, and later
        // calls that use it throw NullPointerException.
        switch (this.connectionType) {
            case CLASSIC_BLUETOOTH:
                driver = new BluetoothPrinter(port, protocol.ConnectionType.BLUETOOTH);
                break;
            case LOWER_BLUETOOTH:
                driver = new BluetoothPrinter(port, protocol.ConnectionType.BLE_BLUETOOTH);
                break;
            case USB:
                driver = new UsbPrinter(port);
                break;
            case SUNMI:
                driver = new SunmiPrinter(port);
                break;
            case WIFI:
                driver = new WifiPermissionTask(port);
                break;
        }
    }
}
