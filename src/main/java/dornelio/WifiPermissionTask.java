/*
 * A Wi-Fi printer driver whose device choice opens the wireless printer settings screen. Before
 * the first launch on an instance, it requests the Wi-Fi and location permissions. It always
 * returns an empty map at once, and the settings screen opens separately, after the permission
 * dialog when one is shown.
 */
package dornelio;

import android.Manifest;
import android.os.Build;

import permission.PermissionRequester;

import cc.dormerex.lib_print.ActivityHolder;
import cc.dormerex.lib_print.printer.wifi.WirelessPrinterSettingsActivity;

import java.util.HashMap;

import printer.PrinterDriver;
import io.reactivex.rxjava3.core.Observable;

public class WifiPermissionTask extends PrinterDriver {
    /**
     * Wi‑Fi 打印机所需权限，Android 13 (API 33) 起额外申请 NEARBY_WIFI_DEVICES。
     */
    public static final String[] WIFI_PERMISSIONS;

    static {
        // NEARBY_WIFI_DEVICES exists only from API 33, so older systems get the three-permission
        // list; the choice is made once, when the class loads.
        if (Build.VERSION.SDK_INT >= 33) {
            WIFI_PERMISSIONS = new String[]{
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            WIFI_PERMISSIONS = new String[]{
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
    }

    /**
     * Per instance, so a new driver asks again; set only by a successful request.
     */
    public boolean granted = false;

    public WifiPermissionTask(ActivityHolder port) {
        super(port);
    }

    @Override
    public Observable<HashMap> chooseDevice() {
        if (granted) {
            WirelessPrinterSettingsActivity.launch(port.getActivity());
        } else {
            port.getPermissionRequester().withReason("Wifi", "该").requestPermissions(WIFI_PERMISSIONS, new PermissionRequester.PermissionCallback2() {
                @Override
                public boolean onFail() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    granted = true;
                    WirelessPrinterSettingsActivity.launch(port.getActivity());
                }
            });
        }
        // Emitted before the permission answer arrives, so subscribers cannot tell from it whether
        // the screen opened.
        return Observable.just(new HashMap<>());
    }
}
