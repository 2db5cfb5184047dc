/*
 * Provides a PrinterHandler whose scan step first obtains Wi-Fi state and fine location
 * permissions through the shared PermissionLauncher, then opens WirelessPrinterSettingsActivity on
 * the activity returned by getActivity(). The grant is remembered per instance, so only the first
 * successful scan goes through the permission request.
 */
package cc.dormerex.lib_print.printer.wifi;

import android.Manifest;
import android.util.Log;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public class WifiHandler extends PrinterHandler {
    private static final String TAG = "WifiHandler";

    /**
     * Set only in the permission success callback and never reset, so later scan calls on this
     * instance skip the request and launch the settings screen directly.
     */
    private boolean isGranted = false;

    public WifiHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        super(permissionLauncher, activityLauncher);
    }

    @Override
    public void scan() {
        if (isGranted)
            WirelessPrinterSettingsActivity.launch(getActivity());
        else
            permissionLauncher.requestPermission(
                    new String[]{
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    new PermissionLauncher.OnPermissionResult() {
                        @Override
                        public void onSuccess() {
                            isGranted = true;
                            WirelessPrinterSettingsActivity.launch(getActivity());
                        }

                        @Override
                        public boolean onFail() {
                            return false;
                        }
                    }
            );
    }

    @Override
    public void connect() {
        Log.w(TAG, "WifiHandler没有实现该方法");
    }

    @Override
    public void disconnect() {
        Log.w(TAG, "WifiHandler没有实现该方法");
    }

    @Override
    public void print(String content, PrinterPrintCallback printerPrintCallback) {
        Log.w(TAG, "WifiHandler没有实现该方法");
    }
}
