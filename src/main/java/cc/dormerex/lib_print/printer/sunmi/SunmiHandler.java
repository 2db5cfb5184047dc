/*
 * Fits the SunmiPrinter singleton to PrinterHandler: connect, disconnect and release are
 * forwarded, and scan only logs a warning. print runs synchronously, so the callback reports
 * success once every line has been handed to the printer service without an exception. Otherwise
 * it reports failure with the exception message, and a toast is posted to the main thread.
 */
package cc.dormerex.lib_print.printer.sunmi;

import android.util.Log;
import android.widget.Toast;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public class SunmiHandler extends PrinterHandler {

    private static final String TAG = "SunmiHandler";

    private final SunmiPrinter mPrinter;

    public SunmiHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        super(permissionLauncher, activityLauncher);
        mPrinter = SunmiPrinter.getInstance();
    }

    @Override
    public void scan() {
        Log.w(TAG, "SunmiHandler没有实现该方法");
    }

    @Override
    public void print(String data, PrinterPrintCallback callback) {
        try {
            mPrinter.print(data);
            callback.onPrintSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onPrintFail(e.getMessage());
            executeOnMainThread(() -> Toast.makeText(getActivity(), "" + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void connect() {
        mPrinter.connect();
    }

    @Override
    public void disconnect() {
        mPrinter.disconnect();
    }

    @Override
    public void release() {
        mPrinter.release();
    }
}
