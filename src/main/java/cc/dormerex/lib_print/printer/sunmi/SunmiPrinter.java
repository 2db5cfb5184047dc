/*
 * Wraps the IWoyouService printer service, bound through PrinterHelper's application context. The
 * shared instance binds when it is built. onServiceConnected stores the interface, while
 * onServiceDisconnected clears it, waits 2 seconds and binds again. print splits a label on
 * newlines and passes each line to printLine, which reads inline markers to set font size and
 * alignment, sends a raw byte command, then prints the rest as text, a barcode or a QR code. Three
 * empty lines follow each label.
 */
package cc.dormerex.lib_print.printer.sunmi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cc.dormerex.lib_print.PrinterHelper;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinter {

    public static final String TAG = "";

    /**
     * Null until onServiceConnected runs and again after a disconnect; printLine calls it
     * directly.
     */
    private IWoyouService woyouService;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connect();
        }

    };

    /**
     * One callback object is passed to every service call. All of its methods are empty, so print
     * never learns a per-line result.
     */
    private final ICallback callback = new ICallback.Stub() {
        @Override
        public void onPrintResult(int code, String msg) throws RemoteException {

        }

        @Override
        public void onReturnString(String result) throws RemoteException {

        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {

        }

        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {

        }
    };

    /**
     * Holder class: the instance is created, and binding begins, on the first getInstance call.
     */
    private static class SINGLETON {
        private static SunmiPrinter INSTANCE = new SunmiPrinter();
    }

    public static SunmiPrinter getInstance() {
        return SINGLETON.INSTANCE;
    }

    public SunmiPrinter() {
        connect();
    }

    /**
     * startService before bindService keeps the service running apart from this binding, and
     * disconnect undoes both with the same kind of intent.
     */
    public void connect() {
        if (PrinterHelper.getApplication() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage("");
        intent.setAction("");
        PrinterHelper.getApplication().startService(intent);
        PrinterHelper.getApplication().bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        if (PrinterHelper.getApplication() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage("");
        intent.setAction("");
        PrinterHelper.getApplication().stopService(intent);
        PrinterHelper.getApplication().unbindService(conn);
    }

    /**
     * Lines go to printLine in order, and the first RemoteException stops the rest and reaches the
     * caller.
     */
    public void print(String label) throws RemoteException {

        for (String lines : label.split("\n")) {
            printLine(lines);
        }

        printLine("");
        printLine("");
        printLine("");


    }


    public void release() {
        disconnect();
    }


    // 按行内标记设置字体、对齐和格式后打印一行
    private void printLine(String lines) throws RemoteException {

        // 字体
        if (lines.matches("")) {
            // The character two places after the marker is read as a digit, and the font size is
            // 20 per unit, so digit 2 gives 40, the same as the unmarked default.
            char charType = lines.charAt(lines.indexOf("") + 2);
            int type = Character.getNumericValue(charType);
            woyouService.setFontSize(20 * type, callback);
            // The marker is stripped so it is not printed as text.
            lines = lines.replaceAll("", "");
        } else {
            woyouService.setFontSize(40.0F, callback);
        }

        // 对齐
        if (lines.matches("")) {
            // Alignment takes the digit after the marker as is; unmarked lines fall back to 0.
            char charType = lines.charAt(lines.indexOf("") + 2);
            int type = Character.getNumericValue(charType);
            woyouService.setAlignment(type, callback);
            lines = lines.replaceAll("", "");
        } else {
            woyouService.setAlignment(0, callback);
        }

        if (lines.matches("")) {
            lines = lines.replaceFirst("", "");
            woyouService.sendRAWData(new byte[]{}, callback);
        } else {
            woyouService.sendRAWData((new byte[]{}), callback);
        }


        // 格式
        if (lines.matches("")) {
            // Format digit 1 sends the remaining text as a barcode, 2 as a QR code and 3 to
            // printPicture; any other digit prints nothing for the line.
            char charType = lines.charAt(lines.indexOf("") + 2);
            int type = Character.getNumericValue(charType);
            lines = lines.replaceFirst("", "");
            if (type == 1) {
                // 是条码
                printBarCode(lines);
            }
            if (type == 2) {
                // 是二维码
                printQrCode(lines);
            }
            if (type == 3) {
                // 是图片
                printPicture(lines);
            }
        } else {
            // 常规打印文本
            woyouService.printText(lines + "\n", callback);
        }

    }

    private void printBarCode(String lines) throws RemoteException {
        woyouService.printBarCode(lines, 8, 100,2, 0, callback);
    }

    private void printQrCode(String lines) throws RemoteException {
        woyouService.printQRCode(lines, 8,1, callback);
    }

    private void printPicture(String lines) throws RemoteException {

    }
}
