/*
 * Relays PrinterManager2 connection events into the emitter opened by BluetoothPrinter.connect.
 * Success emits true and completes, and failure emits a PrintException. Incoming bytes are
 * appended to the shared buffer that waitForResponse polls during language detection, and a
 * dropped link makes the printer disconnect.
 */
package printer2;

import io.reactivex.rxjava3.core.ObservableEmitter;

import config.PrinterConfig;

import error.PrintException;

import io.sentry.android.core.SentryLogcatAdapter;

import common.PrinterCallback;

public class ConnectCallback implements PrinterCallback {

    private final ObservableEmitter emitter;

    private final BluetoothPrinter printer;

    public ConnectCallback(BluetoothPrinter printer, ObservableEmitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public void onConnectFailed() {
        emitter.onError(new PrintException("连接失败，请重启打印机"));
        emitter.onComplete();
    }

    @Override
    public void onDataReceived(byte[] bytesReceived) {
        // Without this append, waitForResponse would never see a reply and the RP probe would
        // always time out.
        PrinterManager2.getInstance().appendBuffer(bytesReceived);
    }

    @Override
    public void onConnecting() {
        SentryLogcatAdapter.i("BluetoothPrinter", "连接中");
    }

    @Override
    public void onConnected(PrinterConfig config) {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("connect success"));
        emitter.onNext(true);
        emitter.onComplete();
    }

    @Override
    public void onDisconnected() {
        // The returned Observable is ignored, but the close happens at once because
        // BluetoothPrinter.disconnect acts before returning.
        printer.disconnect();
    }

    @Override
    public void onLanguageDetecting() {
        SentryLogcatAdapter.i("BluetoothPrinter", "检查指令");
    }
}
