/*
 * Watches input-device hot-plug events and sends connect and disconnect broadcasts for devices
 * that isScannerDevice recognizes as scanners. init registers the listener once and keeps the
 * application context in static state. The listener adds a matching device's id to a shared set
 * and broadcasts; on removal it broadcasts only if that id was in the set. release unregisters the
 * listener and clears the set and the context, so init can run again afterwards.
 */
package app.tallavia;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * USB HID扫码枪管理类
 *
 * 功能：
 * 1. 使用Android标准InputManager监听输入设备插拔
 * 2. 自动识别USB HID扫码枪设备
 * 3. 发送插拔广播
 */
public abstract class HidScanner {
    private static final String TAG = "HidScanner";

    // InputManager 相关
    public static InputManager inputManager;

    public static Context context;

    // 已连接的USB HID设备ID列表
    public static final Set<Integer> connectedIds = new HashSet<>();

    /**
     * Shared by init and release, which need the same instance to register and unregister.
     */
    public static final InputManager.InputDeviceListener deviceListener =
            new InputManager.InputDeviceListener() {

                @Override
                public void onInputDeviceAdded(int deviceId) {
                    InputDevice device = InputDevice.getDevice(deviceId);
                    // getDevice returns null when no device has that id, for example one already
                    // gone; such ids are ignored.
                    if (device != null && isHidScanner(device)) {
                        getConnectedIds().add(deviceId);
                        SentryLogcatAdapter.d(TAG, "HID scanner connected: " + device.getName());
                        broadcastConnected(device);
                    }
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    // Removal events arrive for every input device, and the set test limits the
                    // broadcast to ids accepted as scanners; removing the same id twice broadcasts
                    // only once.
                    if (getConnectedIds().remove(deviceId)) {
                        SentryLogcatAdapter.d(TAG, "HID scanner disconnected: " + deviceId);
                        broadcastDisconnected();
                    }
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    // 设备配置改变，不需要处理
                }
            };

    public static Set<Integer> getConnectedIds() {
        return connectedIds;
    }

    public static boolean isHidScanner(InputDevice d) {
        return isScannerDevice(d);
    }

    public static void broadcastConnected(InputDevice d) {
        sendConnectedBroadcast(d);
    }

    public static void broadcastDisconnected() {
        sendDisconnectedBroadcast();
    }

    /**
     * 初始化USB HID扫描管理器
     *
     * @param application 应用上下文
     */
    public static void init(Context application) {
        // Repeated calls do nothing while a context is held; release clears it and re-enables
        // init.
        if (context != null) {
            return; // 已初始化
        }

        context = application.getApplicationContext();
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        if (inputManager != null) {
            // With a null handler, callbacks run on the calling thread's looper, so init must be
            // called from a thread that has one, usually the main thread.
            inputManager.registerInputDeviceListener(deviceListener, null);
            SentryLogcatAdapter.d(TAG, "HID Scanner initialized");
        }
    }

    /**
     * 判断设备是否是扫码枪
     */
    public static boolean isScannerDevice(InputDevice device) {
        if (device == null) return false;

        // 特殊排除：设备名含 fingerprint 的指纹模块
        String deviceName = device.getName();
        // Checked first, so a fingerprint module reporting one of the listed product ids is still
        // rejected; lowercasing makes the match case-insensitive.
        if (deviceName != null && deviceName.toLowerCase().contains("fingerprint")) {
            return false;
        }

        // 已知PID且为键盘输入源
        int pid = device.getProductId();
        boolean knownPid = pid == 0x7008 || pid == 0x1000 || pid == 0x2422;

        // Both conditions must hold: pid 0x1000 without the keyboard source is rejected, and so is
        // a keyboard with pid 0x1234. The mask test requires every SOURCE_KEYBOARD bit.
        return (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && knownPid;
    }

    /**
     * 释放资源
     */
    public static void release() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(deviceListener);
            inputManager = null;
        }
        // Clears the ids even when no InputManager was obtained, so a later init starts from an
        // empty set.
        connectedIds.clear();
        context = null;
        SentryLogcatAdapter.d(TAG, "HID Scanner released");
    }

    /**
     * 发送设备连接广播
     */
    public static void sendConnectedBroadcast(InputDevice device) {
        // Before init or after release there is no context to send with, so nothing is broadcast.
        if (context == null) return;
        Intent intent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_CONNECTED");
        intent.putExtra("deviceType", "usb_hid");
        intent.putExtra("connected", true);
        intent.putExtra("deviceName", device.getName());
        context.sendBroadcast(intent);
        SentryLogcatAdapter.d(TAG, "HID device connected broadcast sent");
    }

    /**
     * 发送设备断开广播
     */
    public static void sendDisconnectedBroadcast() {
        if (context == null) return;
        Intent intent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_DISCONNECTED");
        intent.putExtra("deviceType", "usb_hid");
        intent.putExtra("connected", false);
        context.sendBroadcast(intent);
        SentryLogcatAdapter.d(TAG, "HID device disconnected broadcast sent");
    }
}
