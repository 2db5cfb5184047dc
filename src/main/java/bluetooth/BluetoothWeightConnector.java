/*
 * Drives a Bluetooth scale through the shared BluetoothScale singleton for a host activity helper.
 * Connecting and scanning first run a reactive chain that requests permissions, asks for the
 * adapter to be enabled and checks location services. Prompts go through the host's permission
 * requester and activity launcher, and their callbacks feed the waiting emitter. A main-looper
 * handler registered with the scale turns its messages into WeightManager updates until detach
 * removes it. The last device that reached the connect step is kept for reconnect.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;

import store.DeviceTracker;

import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothScanActivity;

import device.ActivityHelper;
import device.DeviceController;
import device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import location.LocationUtils;

import utils.ToastUtil;

import scale.WeightRecord;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;

public class BluetoothWeightConnector extends DeviceController {
    public final String[] permissions;
    public final BluetoothAdapter bluetoothAdapter;
    public DeviceInfo device;
    public Handler handler;
    public boolean permissionGranted;
    public int retryCount;

    public BluetoothWeightConnector(ActivityHelper activityHelper) {
        super(activityHelper);
        // Devices with SDK above 30 ask for the scan and connect permissions. Older ones, for
        // example SDK 30, ask for admin plus coarse and fine location instead.
        this.permissions = Build.VERSION.SDK_INT > 30 ? new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Runs on the main looper, so the WeightManager calls and toasts below happen on the UI
        // thread. It is registered at the end of the constructor and removed in detach.
        this.handler = new Handler(host.getContext().getMainLooper()) {
            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                WeightManager weightManager = WeightManager.getInstance();
                int what = msg.what;
                // Message 8345 carries a WeightRecord in obj; a null record is dropped without
                // updating WeightManager.
                if (what == 8345) {
                    WeightRecord reading = (WeightRecord) msg.obj;
                    if (reading == null) {
                        return;
                    }
                    weightManager.updateWeight(getHostForMessage(BluetoothWeightConnector.this).describe(), reading);
                } else if (what == 12441) {
                    Map<String, String> connectingStatus = new HashMap<>();
                    connectingStatus.put("status", "connecting");
                    weightManager.notifyStatus(getHostForConnect(BluetoothWeightConnector.this).describe(), 1, connectingStatus);
                } else if (what == 16537) {
                    weightManager.notifyStatusAll(0, null);
                } else if (what == 20633) {
                    Map<String, String> successResult = new HashMap<>();
                    if (BluetoothScale.getInstance().isConnected()) {
                        DeviceInfo device = BluetoothScale.getInstance().getDevice();
                        if (device != null) {
                            successResult.put("mac", device.getDevice().getAddress());
                            successResult.put("name", device.getName());
                            successResult.put("remark", device.getAlias());
                        }
                    }
                    weightManager.notifyStatusAll(2, successResult);
                    ToastUtil.show(getHostForToast(BluetoothWeightConnector.this).getContext(), "蓝牙秤连接成功");
                }
            }
        };
        this.permissionGranted = false;
        this.retryCount = 0;
        BluetoothScale.getInstance().addHandler(this.handler);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final void autoConnect() {
        // At most four calls get past this guard, as retryCount passes 0, 1, 2 and 3 before
        // reaching 4. A scale state of 1 returns early without using up an attempt.
        if (retryCount > 3 || BluetoothScale.getInstance().getState() == 1) {
            return;
        }
        // The count rises before the adapter and MAC checks, so a disabled adapter or a missing
        // saved MAC also uses up an attempt.
        retryCount++;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            String macAddress = DeviceTracker.getLastMac();
            if (macAddress != null && !TextUtils.isEmpty(macAddress)) {
                // The connection result is discarded and errors are only printed. The toast below
                // is posted at once, not after the connection finishes.
                connect(new DeviceInfo(adapter.getRemoteDevice(macAddress))).subscribe(allow -> ignoreResult(allow), err -> err.printStackTrace());
                postToMainThread(() -> showAutoConnectToast());
                return;
            }
            postToMainThread(() -> showConnectInSettingsToast());
            return;
        }
        postToMainThread(() -> showEnableBluetoothToast());
    }

    /**
     * Ignores the activity result and reads the scale singleton instead. A connected scale with a
     * stale reading is disconnected and yields an empty map, as does a scale that is not
     * connected. In every case exactly one map is emitted before completing.
     */
    public static void emitDeviceInfo(ObservableEmitter emitter, ActivityResult result) {
        Map<String, String> connectedScale = new HashMap<>();
        BluetoothScale bluetoothScale = BluetoothScale.getInstance();
        if (bluetoothScale.isConnected()) {
            WeightRecord reading = BluetoothScale.getInstance().getReading();
            if (!reading.isFresh()) {
                BluetoothScale.getInstance().disconnect();
            } else {
                DeviceInfo device = BluetoothScale.getInstance().getDevice();
                if (device != null) {
                    connectedScale.put("mac", device.getDevice().getAddress());
                    connectedScale.put("name", device.getName());
                    connectedScale.put("remark", device.getAlias());
                }
            }
        }

        emitter.onNext(connectedScale);
        emitter.onComplete();
    }

    public final ObservableSource checkBluetoothAfterPermission(Boolean permissionGranted) {
        if (!permissionGranted) {
            return Observable.just(false);
        }
        return checkBluetoothEnabled();
    }

    /**
     * With no adapter, the check returns just(false) and never prompts.
     */
    public final Observable checkBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return Observable.just(false);
        }
        if (bluetoothAdapter.isEnabled()) {
            return Observable.just(true);
        }
        // The enable prompt starts only when this observable is subscribed; ActivityResultHandler
        // then emits true or an error.
        return Observable.create(emitter -> requestEnableBluetooth(emitter));
    }

    public final Observable checkBluetoothPermission() {
        // PermissionResultHandler sets this flag on success, so once permission is granted this
        // instance never asks again.
        if (permissionGranted) {
            return Observable.just(true);
        }
        return Observable.create(emitter -> requestBluetoothPermission(emitter));
    }

    public final ObservableSource checkLocationAfterBluetooth(Boolean bluetoothEnabled) {
        if (!bluetoothEnabled) {
            return Observable.just(false);
        }
        return checkLocationEnabled();
    }

    public final Observable checkLocationEnabled() {
        boolean enable = LocationUtils.isLocationEnabled(host.getContext());
        if (enable) {
            return Observable.just(true);
        }
        // The settings screen opens at call time, which in the prerequisites chain is when the
        // Bluetooth step emits true. The returned error ends the chain rather than emitting false.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        host.getActivityLauncher().start(intent);
        return Observable.error(new Exception("请打开位置服务"));
    }

    /**
     * Checks run in order: permission, then adapter enabled, then location services. Each later
     * step returns just(false) when the step before it produced false.
     */
    public final Observable checkPrerequisites() {
        // False can come only from a missing adapter. A refused permission, a declined enable
        // prompt or disabled location each end the chain with an error instead.
        return checkBluetoothPermission().flatMap(permissionGranted -> checkBluetoothAfterPermission((Boolean) permissionGranted)).flatMap(bluetoothEnabled -> checkLocationAfterBluetooth((Boolean) bluetoothEnabled));
    }

    public static void ignoreResult(Boolean result) {
    }

    public final void postToMainThread(Runnable task) {
        // A new main-looper handler is made for each post, separate from the message handler
        // field.
        new Handler(host.getContext().getMainLooper()).post(task);
    }

    public static void setPermissionGranted(BluetoothWeightConnector connector, boolean permissionGranted) {
        connector.permissionGranted = permissionGranted;
    }

    public static ActivityHelper getHostForConnect(BluetoothWeightConnector connector) {
        return connector.host;
    }
    public static ActivityHelper getHostForToast(BluetoothWeightConnector connector) {
        return connector.host;
    }
    public static ActivityHelper getHostForMessage(BluetoothWeightConnector connector) {
        return connector.host;
    }

    public final void requestBluetoothPermission(ObservableEmitter emitter) {
        // PermissionResultHandler completes the emitter: on success it sets the cached flag, and
        // on refusal it emits an error.
        host.getPermissionRequester().setRationale("蓝牙和附近的设备访问", "蓝牙秤").request(this.permissions, new PermissionResultHandler(this, emitter));
    }

    public final void requestEnableBluetooth(ObservableEmitter emitter) {
        host.getActivityLauncher().startForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), new ActivityResultHandler(this, emitter));
    }

    public final void showAutoConnectToast() {
        ToastUtil.showHint(host.getContext(), "自动连接蓝牙秤");
    }

    public final void showConnectInSettingsToast() {
        ToastUtil.show(host.getContext(), "请在开票设置中连接蓝牙秤");
    }

    public final void showEnableBluetoothToast() {
        ToastUtil.show(host.getContext(), "请开启手机蓝牙");
    }

    @Override // device.DeviceController
    public Observable<Boolean> connect(DeviceInfo device) {
        return checkPrerequisites().flatMap(permissionGranted -> connectIfGranted(device, (Boolean) permissionGranted));
    }

    public final ObservableSource connectIfGranted(DeviceInfo device, Boolean permissionCheckResult) {
        if (permissionCheckResult) {
            // The device is stored only after every check has passed, so reconnect retries the
            // last device that reached the scale's connect call.
            this.device = device;
            return BluetoothScale.getInstance().connect(device);
        }
        return Observable.just(false);
    }

    @Override // device.DeviceController
    public Observable<Boolean> reconnect() {
        DeviceInfo deviceInfo = this.device;
        // With no stored device, or when already connected, no connection is tried and the current
        // connection state is emitted.
        if (deviceInfo == null || isConnected()) {
            return Observable.just(isConnected());
        }
        return connect(deviceInfo);
    }

    @Override // device.DeviceController
    public void onDestroy() {
        // With the device cleared, a later reconnect only reports the state instead of connecting
        // again.
        this.device = null;
        BluetoothScale.getInstance().disconnect();
    }

    @Override // device.DeviceController
    public void detach() {
        super.detach();
        // Unregistering stops this instance's handler from receiving further scale messages.
        BluetoothScale.getInstance().removeHandler(this.handler);
    }

    @Override // device.DeviceController
    public Observable<HashMap> getDevicesFor(DeviceInfo device) {
        return checkPrerequisites().flatMap(permissionGranted -> scanIfGranted(device, (Boolean) permissionGranted));
    }

    public final ObservableSource scanIfGranted(DeviceInfo device, Boolean permissionCheckResult) {
        if (permissionCheckResult) {
            return Observable.create(emitter -> launchScanActivity(device, emitter));
        }
        // When the checks yield false, the caller gets an empty map, the same shape emitDeviceInfo
        // sends when there is no device.
        return Observable.just(new HashMap<>());
    }

    /**
     * Passes the current device as extras when one is given. A null device opens the scan screen
     * with no extras.
     */
    public final void launchScanActivity(DeviceInfo device, ObservableEmitter emitter) {
        Intent intent = new Intent(host.getContext(), BluetoothScanActivity.class);
        if (device != null) {
            intent.putExtra("EXTRA_DEVICE_MAC", device.getAddress());
            intent.putExtra("EXTRA_DEVICE_NAME", device.getName());
            intent.putExtra("EXTRA_DEVICE_REMARK", device.getAlias());
        }
        // The callback completes the emitter from the scale's state, whatever result code the scan
        // screen returns.
        host.getActivityLauncher().startForResult(intent, result -> emitDeviceInfo(emitter, result));
    }

    @Override // device.DeviceController
    public WeightRecord getState() {
        return BluetoothScale.getInstance().getReading();
    }

    @Override // device.DeviceController
    public boolean isConnected() {
        return BluetoothScale.getInstance().isConnected();
    }

    @Override // device.DeviceController
    public String formatStatus(Boolean autoConnect) {
        if (isConnected()) {
            // A connected scale yields its gross value as text. Otherwise the result is always an
            // empty string, and autoConnect runs first when the flag is true. The flag must not be
            // null, since it is unboxed.
            return String.valueOf(BluetoothScale.getInstance().getReading().grossValue);
        }
        if (autoConnect.booleanValue()) {
            autoConnect();
            return "";
        }
        return "";
    }
}
