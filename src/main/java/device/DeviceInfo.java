/*
 * The Context constructor is the only one that fills app from AppMethods. toJsonParams and the
 * version getters therefore need an instance made that way, and the display getters need its
 * context too. The other two constructors fill mac, name and alias. getDevice turns a saved MAC
 * into a BluetoothDevice on first use and caches it; isKnownModel builds on that device, and
 * isSameDevice compares addresses.
 */
package device;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.DisplayMetrics;

import cc.dormerex.lib_app.app.AppMethods;
import cc.dormerex.lib_webview.JsonParams;

import bluetooth.BluetoothScale;

/**
 * Two roles: the phone and app facts the App plugin answers with (sizes in pixels), made from a
 * Context; and a Bluetooth scale (MAC, name, the remark shown as its alias), made from a
 * BluetoothDevice or from what the page saved.
 */
@SuppressLint("MissingPermission")
public class DeviceInfo {
    public Context context;
    public AppMethods.AppInfoData app;
    public BluetoothDevice device;
    public String mac;
    public String name;
    public String alias;

    public DeviceInfo(Context context) {
        this.context = context;
        // getInfo takes the Application, hence the cast of the application context.
        this.app = AppMethods.getInfo((Application) context.getApplicationContext());
    }

    public DeviceInfo(String mac, String name, String remark) {
        this.mac = mac;
        this.name = name;
        this.alias = remark;
    }

    public DeviceInfo(BluetoothDevice device) {
        this.device = device;
        this.mac = device.getAddress();
        this.name = device.getName();
        this.alias = device.getAlias();
    }

    /**
     * The remote device; for a saved MAC it is looked up on the adapter (null without one).
     */
    public BluetoothDevice getDevice() {
        if (device == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The adapter rejects lowercase hex in an address, so a MAC saved in lowercase is
            // uppercased first. The result is cached, so later calls skip the lookup.
            device = adapter == null ? null : adapter.getRemoteDevice(mac.toUpperCase());
        }
        return device;
    }

    public String getAddress() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        // Never null, so the alias can be shown as it is.
        return alias == null ? "" : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isSameDevice(DeviceInfo other) {
        // Case-insensitive, so a saved lowercase MAC matches a scanned uppercase one; the result
        // is false when either address is null.
        return other != null && mac != null && mac.equalsIgnoreCase(other.getAddress());
    }

    /**
     * A scale this code can read: it offers the serial port profile BluetoothScale links to.
     */
    public boolean isKnownModel() {
        BluetoothDevice remote = getDevice();
        // getUuids gives only UUIDs already fetched from the device and may be null when none
        // were; in that case the scale counts as unknown.
        ParcelUuid[] uuids = remote == null ? null : remote.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (BluetoothScale.SPP_UUID.equals(uuid.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    public JsonParams toJsonParams() {
        return new JsonParams().putString("name", app.name).putString("id", app.packName)
                .putString("version", app.version).putString("versionCode", app.versionCode)
                .putString("brand", app.brand).putString("model", app.model)
                .putString("platform", app.platform).putString("sn", app.sn);
    }

    public String getVersion() {
        return app.version;
    }

    public String getVersionCode() {
        return app.versionCode;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public int dimension(String name) {
        // Looks the name up among the platform's own dimension resources. An id of 0 means the
        // platform has no resource by that name, and 0 pixels is returned.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public int getStatusBarHeight() {
        return dimension("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return dimension("navigation_bar_height");
    }

    public int getWebViewAvailableHeight() {
        // E.g. a 1920-pixel screen with a 72-pixel status bar and a 144-pixel navigation bar
        // leaves 1704 pixels.
        return getScreenHeight() - getStatusBarHeight() - getNavigationBarHeight();
    }
}
