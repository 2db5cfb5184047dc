/*
 * Checks whether a Bluetooth device is already bonded at system level and, if it isn't, starts
 * bonding and waits for the result, reporting on the main thread. waitForBond posts to a
 * main-looper Handler, which builds a one-shot BondWaiter. The waiter registers a receiver for
 * bond-state broadcasts, schedules a timeout on the same handler, and calls createBond unless
 * bonding is already in progress. Each possible ending goes through complete: a matching
 * broadcast, a createBond failure, an exception or the timeout. Its atomic flag lets only the
 * first ending cancel the timeout, unregister the receiver and call the callback.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 蓝牙连接所需的轻量工具类。
 *
 * 提供两件事：
 * 1. 判断目标设备是否已经完成系统配对；
 * 2. 在未配对时发起 createBond 并监听 BOND_STATE_CHANGED 等待结果。
 */
public abstract class BluetoothHelper {

    /**
     * Receives the single bond outcome; true means the device ended up bonded.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Devices are matched by address, case-insensitively, not by object equality.
     */
    public static boolean isSameDevice(BluetoothDevice a, BluetoothDevice b) {
        return sameAddress(a, b);
    }

    /**
     * With a null callback nothing is scheduled and no result is ever delivered; otherwise every
     * outcome, including a null context or device, arrives on the main looper rather than on the
     * caller's thread.
     */
    public static void waitForBond(Context context, BluetoothDevice device, long timeoutMs, ResultCallback callback) {
        if (callback == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (context == null || device == null) {
            handler.post(() -> notifyFailure(callback));
            return;
        }
        // The waiter is built inside the posted task, so its receiver registration and timeout
        // scheduling also happen on the main thread.
        handler.post(() -> startBondWait(context, device, handler, callback, timeoutMs));
    }

    /**
     * A null device, or any exception thrown while reading the bond state, counts as not bonded.
     */
    public static boolean isBonded(BluetoothDevice device) {
        try {
            return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs a non-null callback; waitForBond has already returned early when it is null.
     */
    public static void notifyFailure(ResultCallback callback) {
        callback.onResult(false);
    }

    /**
     * 一次性的配对等待流程：
     * - 已配对时直接回调成功；
     * - 未配对时发起 createBond 并监听配对状态广播；
     * - 超时后按当前配对状态回调。
     */
    public static class BondWaiter {
        /**
         * Holding the application context means registering and unregistering the receiver does
         * not depend on the caller's component.
         */
        public final Context context;
        public final BluetoothDevice device;
        public final Handler handler;
        public final ResultCallback callback;
        /**
         * Flips from false to true once, in complete, so a broadcast and the timeout can't both
         * report.
         */
        public final AtomicBoolean finished = new AtomicBoolean(false);
        public final Runnable timeoutTask;

        /**
         * Broadcasts for other devices are ignored. BONDED completes with success; NONE completes
         * with failure only when the previous state was BONDING, so a NONE after any other state
         * keeps waiting for the timeout.
         */
        public final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!isSameDevice(device, changed)) {
                    return;
                }
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (newState == BluetoothDevice.BOND_BONDED) {
                    complete(true);
                } else if (newState == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                    complete(false);
                }
            }
        };

        public BondWaiter(Context context,
                           BluetoothDevice device,
                           Handler handler,
                           ResultCallback callback) {
            this.context = context.getApplicationContext();
            this.device = device;
            this.handler = handler;
            this.callback = callback;
            // A single Runnable instance, so removeCallbacks in complete cancels the same object
            // that postDelayed scheduled.
            this.timeoutTask = this::onTimeout;
        }

        public final void startWaiting(long timeoutMs) {
            // 已配对时直接当作完成
            if (isBonded(device)) {
                complete(true);
                return;
            }

            // The receiver is registered and the timeout scheduled before createBond, so a state
            // broadcast sent right after bonding starts is not missed.
            try {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(bondReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(bondReceiver, filter);
                }
                // The timeout has a one-second floor: 200 ms becomes 1000 ms, while 60000 ms stays
                // 60000 ms.
                handler.postDelayed(timeoutTask, Math.max(1000L, timeoutMs));

                // If bonding is already under way, only its broadcast is awaited and no second
                // bond is started.
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    return;
                }
                if (!device.createBond()) {
                    complete(false);
                }
            } catch (Exception e) {
                // A failure in registration, scheduling or bonding ends the wait with false, which
                // also cleans up through complete.
                complete(false);
            }
        }

        public final void complete(boolean result) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(timeoutTask);
            try {
                // Errors from unregistering, for instance when registration itself had thrown, are
                // swallowed so the callback still runs.
                context.unregisterReceiver(bondReceiver);
            } catch (Exception ignored) {
            }
            callback.onResult(result);
        }

        public final void onTimeout() {
            // The result on timeout is the bond state at that moment, so a bond that completed
            // without a usable broadcast still counts as success.
            complete(isBonded(device));
        }

        static void startWith(BondWaiter waiter, long timeoutMs) {
            waiter.startWaiting(timeoutMs);
        }
    }

    public static void startBondWait(Context context,
                                      BluetoothDevice device,
                                      Handler handler,
                                      ResultCallback callback,
                                      long timeoutMs) {
        // A new waiter is built for each wait, because finished never resets.
        BondWaiter waiter = new BondWaiter(context, device, handler, callback);
        BondWaiter.startWith(waiter, timeoutMs);
    }

    public static boolean sameAddress(BluetoothDevice a, BluetoothDevice b) {
        // Both devices and both addresses must be non-null; the addresses are compared after
        // upper-casing with the root locale, so "ab:cd" matches "AB:CD".
        if (a == null || b == null) {
            return false;
        }
        String addressA = a.getAddress();
        String addressB = b.getAddress();
        return addressA != null
                && addressB != null
                && addressA.toUpperCase(Locale.ROOT).equals(addressB.toUpperCase(Locale.ROOT));
    }
}
