/*
 * Offers barcode scanning to the web layer from three sources: a one-shot camera scan that needs
 * the CAMERA permission, a scanner service driven by SunmiScanner, and USB/HID scanners handled by
 * TallaViaManager and HidScanner. Camera results answer the PluginCall directly, while hardware
 * results arrive as broadcasts at one receiver registered in handleOnStart and are forwarded as
 * onScanResult, onDeviceConnected or onDeviceDisconnected events. handleOnStop unregisters that
 * receiver and releases the scanner helpers, and handleOnPause only stops SunmiScanner scanning
 * without unbinding it. The hardware methods use helpers that handleOnStart initialises.
 */
package cc.dormerex.secretary.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import app.update.EnvUtils;

import app.tallavia.CameraScanHelper;
import app.tallavia.HidScanner;
import app.tallavia.SunmiScanner;
import app.tallavia.TallaViaManager;

@CapacitorPlugin(
    name = "QrCode",
    permissions = {
        @Permission(
            alias = QrCaptureCapPlugin.CAMERA,
            description = "为了实现扫码功能，我们需要您的扫码权限。",
            perm = "相机",
            strings = {"android.permission.CAMERA"}
        )
    }
)
@Keep
public class QrCaptureCapPlugin extends Plugin {
    public static final String CAMERA = "CAMERA";
    // Set in handleOnStart and cleared in handleOnStop only once unregisterReceiver has succeeded.
    private BroadcastReceiver scanResultReceiver;

    @Keep
    @PluginMethod
    public void scan(PluginCall call) {
        // With permission already granted the scan starts at once; otherwise the same call is
        // carried through the request and resumes in scanPermissionCallback.
        if (getPermissionState(CAMERA) == PermissionState.GRANTED) {
            startScan(call);
        } else {
            // The string must match the @PermissionCallback method name, which is looked up by
            // name.
            requestPermissionForAlias(CAMERA, call, "scanPermissionCallback");
        }
    }

    @Keep
    @PermissionCallback
    private void scanPermissionCallback(PluginCall call) {
        if (getPermissionState(CAMERA) == PermissionState.GRANTED) {
            startScan(call);
        } else {
            // A denial rejects the call, so no camera scan starts.
            call.sendError("User denied permission");
        }
    }

    @SuppressLint("CheckResult")
    private void startScan(PluginCall call) {
        // The subscription is not kept, hence the CheckResult suppression; each emitted value is
        // cast to String and returned under value, and an error rejects the call with the
        // throwable's message.
        CameraScanHelper.scanTask(getActivity())
            .subscribe(value -> {
                JsonParams result = new JsonParams();
                result.putString("value", (String) value);
                call.successWithData(result);
            }, error -> {
                call.sendError(((Throwable) error).getMessage());
            });
    }

    // ==================== 商米扫码器相关方法 ====================

    @Override
    public void handleOnStart() {
        // SunmiScanner is initialised with the context before its service is bound.
        super.handleOnStart();
        // 初始化商米扫码器
        SunmiScanner.init(getContext());
        // 开启商米扫码器监听
        SunmiScanner.bindService();
        // 初始化 USB 扫码插件
        TallaViaManager.initialize(getContext());
        // 初始化 HID 扫码器
        HidScanner.init(getContext());

        // 注册广播接收器，接收商米扫码器和USB扫码器的扫码结果
        scanResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both filters registered below, so each action is told apart
                // here and mapped to its own event.
                String action = intent.getAction();
                if ("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED".equals(action)) {
                    // 商米扫码器结果
                    String data = intent.getStringExtra("data");
                    byte[] sourceByte = intent.getByteArrayExtra("source_byte");
                    // A broadcast without data is dropped with no event sent.
                    if (data != null) {
                        JsonParams result = new JsonParams();
                        result.putString("value", data);
                        // The raw bytes are decoded with the platform default charset; when they
                        // are absent, source is sent as null.
                        result.putString("source", sourceByte != null ? new String(sourceByte) : null);
                        result.putString("type", "sunmi");
                        notifyListeners("onScanResult", result);
                    }
                } else if ("cc.dormerex.secretary.USB_SCAN_RESULT".equals(action)) {
                    // USB 扫码结果
                    String data = intent.getStringExtra("data");
                    String source = intent.getStringExtra("source");
                    String type = intent.getStringExtra("type");
                    // source and type are copied as sent and may be null; only data is required.
                    if (data != null) {
                        JsonParams result = new JsonParams();
                        result.putString("value", data);
                        result.putString("source", source);
                        result.putString("type", type);
                        notifyListeners("onScanResult", result);
                    }
                } else if ("cc.dormerex.secretary.SCANNER_DEVICE_CONNECTED".equals(action)) {
                    // 设备连接通知
                    String deviceType = intent.getStringExtra("deviceType");
                    String deviceName = intent.getStringExtra("deviceName");
                    JsonParams result = new JsonParams();
                    result.putString("deviceType", deviceType);
                    // A missing deviceName becomes an empty string, while deviceType is passed on
                    // even when null.
                    result.putString("deviceName", deviceName != null ? deviceName : "");
                    result.put("connected", true);
                    notifyListeners("onDeviceConnected", result);
                } else if ("cc.dormerex.secretary.SCANNER_DEVICE_DISCONNECTED".equals(action)) {
                    // 设备断开通知
                    String deviceType = intent.getStringExtra("deviceType");
                    JsonParams result = new JsonParams();
                    result.putString("deviceType", deviceType);
                    result.put("connected", false);
                    // The disconnect event carries only deviceType and connected false, with no
                    // deviceName.
                    notifyListeners("onDeviceDisconnected", result);
                }
            }
        };

        // 商米扫码器广播来自扫码服务，需要导出
        IntentFilter sunmiFilter = new IntentFilter();
        // Only this scanner-service action is accepted from other apps; the app's own actions use
        // the separate filter below.
        sunmiFilter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");

        // USB/HID 扫码结果及设备状态由应用自身发送，仅在应用内接收
        IntentFilter appFilter = new IntentFilter();
        // These actions are sent by the app itself, so they are registered as not exported: on
        // API 33+ by the flag, below it by a signature permission only this app holds.
        appFilter.addAction("cc.dormerex.secretary.USB_SCAN_RESULT");
        appFilter.addAction("cc.dormerex.secretary.SCANNER_DEVICE_CONNECTED");
        appFilter.addAction("cc.dormerex.secretary.SCANNER_DEVICE_DISCONNECTED");

        try {
            // Android 13+ 注册时指定导出标志
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The same receiver is registered twice, with different export flags per filter.
                getContext().registerReceiver(scanResultReceiver, sunmiFilter, Context.RECEIVER_EXPORTED);
                getContext().registerReceiver(scanResultReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(scanResultReceiver, sunmiFilter);
                // The permission name is built from the package name; the null handler makes
                // onReceive run on the main thread.
                getContext().registerReceiver(scanResultReceiver, appFilter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Exception e) {
            // A failed registration is only printed; the field stays set, so handleOnStop attempts
            // to unregister and catches any resulting exception.
            e.printStackTrace();
        }
    }

    @Override
    public void handleOnPause() {
        super.handleOnPause();
        // 暂停时关闭商米扫码器监听
        if (EnvUtils.isSunmiDevice() && SunmiScanner.isAidlAvailable()) {
            SunmiScanner.stopScan();
        }
    }

    @Override
    public void handleOnStop() {
        super.handleOnStop();
        // 注销广播接收器
        if (scanResultReceiver != null) {
            try {
                // One call removes every filter registered for this receiver, covering both
                // registrations from handleOnStart.
                getContext().unregisterReceiver(scanResultReceiver);
                scanResultReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 清理扫码器资源
        SunmiScanner.unbindService();
        // The helpers are released even when unregistering failed, since that exception is caught
        // above.
        TallaViaManager.release();
        HidScanner.release();
    }

    /**
     * 判断是否支持商米红外扫码
     */
    @Keep
    @PluginMethod
    public void isSunmiAvailable(PluginCall call) {
        // Stricter than sunmiScan, which does not need isConnected; a device can therefore report
        // false here yet still accept sunmiScan.
        boolean available = EnvUtils.isSunmiDevice() && SunmiScanner.isAidlAvailable() && SunmiScanner.isConnected();
        JsonParams result = new JsonParams();
        result.put("available", available);
        call.successWithData(result);
    }

    /**
     * 开启商米扫码监听
     */
    @Keep
    @PluginMethod
    public void sunmiScan(PluginCall call) {
        if (EnvUtils.isSunmiDevice() && SunmiScanner.isAidlAvailable()) {
            SunmiScanner.startScan();
            // Resolves as soon as scanning is switched on; scanned codes arrive later as
            // onScanResult events, not through this call.
            call.success();
        } else {
            call.sendError("暂不支持商米红外扫码器");
        }
    }

    /**
     * 关闭商米扫码监听
     */
    @Keep
    @PluginMethod
    public void sunmiStop(PluginCall call) {
        if (EnvUtils.isSunmiDevice() && SunmiScanner.isAidlAvailable()) {
            SunmiScanner.stopScan();
            call.success();
        } else {
            call.sendError("暂不支持商米红外扫码器");
        }
    }

    // ==================== USB 扫码枪相关方法 ====================

    /**
     * 判断是否支持 USB 扫码
     */
    @Keep
    @PluginMethod
    public void isUsbAvailable(PluginCall call) {
        // Reports TallaViaManager readiness, which is separate from whether a scanner is
        // connected; isUsbConnected reports that.
        boolean available = TallaViaManager.isReady();
        JsonParams result = new JsonParams();
        result.put("available", available);
        call.successWithData(result);
    }

    /**
     * 连接 USB 扫码枪
     */
    @Keep
    @PluginMethod
    public void usbConnect(PluginCall call) {
        // A failed connection still resolves successfully, with connected set to false.
        boolean success = TallaViaManager.findAndConnect();
        JsonParams result = new JsonParams();
        result.put("connected", success);
        call.successWithData(result);
    }

    /**
     * 断开 USB 扫码枪
     */
    @Keep
    @PluginMethod
    public void usbDisconnect(PluginCall call) {
        TallaViaManager.disconnect();
        // Resolves without data whatever state the scanner was in.
        call.success();
    }

    /**
     * 判断 USB 扫码枪是否已连接
     */
    @Keep
    @PluginMethod
    public void isUsbConnected(PluginCall call) {
        boolean connected = TallaViaManager.isConnected();
        JsonParams result = new JsonParams();
        result.put("connected", connected);
        call.successWithData(result);
    }

    /**
     * 判断是否支持相机扫码
     */
    @Keep
    @PluginMethod
    public void isCameraAvailable(PluginCall call) {
        // 相机扫码始终可用
        JsonParams result = new JsonParams();
        // Always true, even without the CAMERA permission; scan requests that permission itself
        // when needed.
        result.put("available", true);
        call.successWithData(result);
    }
}
