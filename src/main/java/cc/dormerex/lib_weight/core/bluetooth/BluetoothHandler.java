/*
 * Bluetooth implementation of WeightHandler that forwards to the shared BluetoothBalance
 * connection. scan and connect first get Bluetooth and location permissions, asking only until a
 * request succeeds, then open the device list screen or connect to a MAC. By default that MAC is
 * the one BluetoothBalance saved after its last successful connection. weight returns the live
 * reading and can start a limited number of automatic reconnects, and connection status texts
 * appear as toasts while this handler is the one registered.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;

import utils.ToastUtil;

public class BluetoothHandler extends WeightHandler {
    public static final String TAG = "BluetoothHandler";
    /**
     * Set only after a successful request and never cleared, so later calls skip asking again.
     */
    private boolean isGranted = false;
    /**
     * Counts autoConnect attempts for the life of this handler; it is only ever incremented.
     */
    private int tryCount = 0;
    private final String[] needPermission = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final int MAX_TRY_COUNT = 3;
    /**
     * Field initializers run after super(...), so getActivity() already has its launcher here.
     */
    private final Handler messageHandler = new Handler(getActivity().getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == BluetoothBalance.EXTRA_MESSAGE) {
                String message = (String) msg.obj;
                if (message != null && !TextUtils.isEmpty(message))
                    ToastUtil.show(getActivity(), message);
            }
        }
    };

    public BluetoothHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        super(permissionLauncher, activityLauncher);
    }

    @Override
    public void scan() {
        if (isGranted) {
            BluetoothBalanceActivity.start(getActivity());
        } else {
            permissionLauncher.requestPermission(needPermission, new PermissionLauncher.OnPermissionResult() {
                @Override
                public void onSuccess() {
                    isGranted = true;
                    BluetoothBalanceActivity.start(getActivity());
                }

                @Override
                public boolean onFail() {
                    return false;
                }
            });
        }
    }

    @Override
    public void connect() {
        connect(SharedPreferencesUtils.getMac());
    }

    @Override
    public void disconnect() {
        BluetoothBalance.getInstance().disconnect();
    }

    @Override
    public boolean isConnected() {
        return BluetoothBalance.getInstance().isConnected();
    }

    @Override
    public String weight(Boolean isAutoConnect) {
        if (isConnected()) {
            // May be null before the first chunk ever arrives, and "" for data cutZero cannot
            // parse.
            return BluetoothBalance.getInstance().getWeight();
        } else if (isAutoConnect) {
            // Connecting is asynchronous, so this call still returns "" and the caller has to ask
            // again later.
            autoConnect();
        }
        return "";
    }

    public void connect(String mac) {
        if (mac == null || "".equals(mac)) {
            return;
        }
        // BluetoothBalanceActivity replaces this handler while it is shown and clears it in
        // onStop, so it is set again on every connect.
        BluetoothBalance.getInstance().setMessageHandler(messageHandler);
        if (isGranted) {
            BluetoothBalance.getInstance().connect(mac);
        } else {
            permissionLauncher.requestPermission(needPermission, new PermissionLauncher.OnPermissionResult() {
                @Override
                public void onSuccess() {
                    isGranted = true;
                    BluetoothBalance.getInstance().connect(mac);
                }

                @Override
                public boolean onFail() {
                    return false;
                }
            });
        }
    }

    private void autoConnect() {
        // The check comes before the increment, so attempts run while tryCount is 0 to 3, four in
        // total; after that this returns at once. Calls made during an attempt return below
        // without counting.
        if (tryCount > MAX_TRY_COUNT)
            return;
        if (BluetoothBalance.getInstance().getState() == BluetoothBalance.STATE_CONNECTING)
            return;
        tryCount++;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {//检查蓝牙是否打开
            String mac = SharedPreferencesUtils.getMac();//检查是否有已连接过的mac
            if (mac == null || "".equals(mac)) {
                // Toasts go through executeOnMainThread so they run on the main looper whatever
                // thread called weight.
                executeOnMainThread(() -> ToastUtil.show(getActivity(), "\u8bf7\u5728\u5f00\u7968\u8bbe\u7f6e\u4e2d\u8fde\u63a5\u84dd\u7259\u79e4\uff01"));
            } else {
                connect(mac);
                executeOnMainThread(() -> ToastUtil.show(getActivity(), "\u81ea\u52a8\u8fde\u63a5\u84dd\u7259\u79e4\uff01"));
            }
        } else {
            executeOnMainThread(() -> ToastUtil.showLong(getActivity(), "\u8bf7\u5f00\u542f\u624b\u673a\u84dd\u7259\uff01"));
        }
    }

    private void executeOnMainThread(Runnable runnable) {
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(runnable);
    }
}
