// Stand-in for FastBle's BleManager (com.clj.fastble, not served): BLE links over Android's
// BluetoothGatt, one a device. A connect succeeds once the services are found; a write goes out in
// packages of the split size, each after the last one's answer and the interval.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int splitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public void setSplitWriteNum(int num) {
        splitWriteNum = num;
    }

    public boolean isConnected(BleDevice device) {
        Link link = device == null ? null : links.get(device.getMac());
        return link != null && link.connected;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Link link = links.get(device.getMac());
        return link == null ? null : link.gatt;
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        Link link = new Link(device, callback);
        Link old = links.put(device.getMac(), link);
        if (old != null && old.gatt != null) {
            old.gatt.close();
        }
        // The platform's connectGatt does not use its context.
        link.gatt = device.getDevice().connectGatt(null, false, link);
    }

    public void disconnect(BleDevice device) {
        Link link = links.get(device.getMac());
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Link link = links.get(device.getMac());
        if (link == null || !link.connected) {
            callback.onSetMTUFailure(new BleException("device not connected"));
            return;
        }
        // There is no range check here, so any value goes to requestMtu. FastBle refuses an MTU
        // above 512 or below 23 with onSetMTUFailure before it asks the device.
        link.mtuCallback = callback;
        if (!link.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(new BleException("mtu request refused"));
        }
    }

    /**
     * sendNextWhenLastSuccess is ignored. Each package always waits for the last one's
     * onCharacteristicWrite plus the interval. FastBle, when the flag is false, sends packages on
     * the interval alone.
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Link link = links.get(device.getMac());
        BluetoothGattService service = link == null || !link.connected ? null : link.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidWrite));
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("no such characteristic on a connected device"));
            return;
        }
        // Empty data still goes out here as one empty package. For example, a length of 0 gives a
        // size of 1 and a total of 1. FastBle instead reports onWriteFailure for empty data.
        int size = split ? splitWriteNum : Math.max(data.length, 1);
        link.write = new Write(characteristic, data, size, intervalBetweenTwoPackage, callback);
        link.writeNext();
    }

    private class Write {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final int size;
        final int total;
        final long interval;
        final BleWriteCallback callback;
        int current = 0;

        Write(BluetoothGattCharacteristic characteristic, byte[] data, int size, long interval, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.data = data;
            this.size = size;
            this.total = Math.max((data.length + size - 1) / size, 1);
            this.interval = interval;
            this.callback = callback;
        }

        byte[] part() {
            return Arrays.copyOfRange(data, current * size, Math.min((current + 1) * size, data.length));
        }
    }

    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        Write write;
        boolean connected;
        boolean active;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @SuppressWarnings("deprecation")
        void writeNext() {
            Write write = this.write;
            write.characteristic.setValue(write.part());
            if (!gatt.writeCharacteristic(write.characteristic)) {
                this.write = null;
                write.callback.onWriteFailure(new BleException("write refused"));
            }
        }

        /**
         * Connect, disconnect and write callbacks run on the GATT callback thread in this stub.
         * FastBle posts them to the main thread.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
                return;
            }
            gatt.close();
            links.remove(device.getMac(), this);
            if (connected) {
                connected = false;
                callback.onDisConnected(active, device, gatt, status);
            } else {
                callback.onConnectFail(device, new BleException("connect failed, gatt status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mtuCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuCallback.onMtuChanged(mtu);
            } else {
                mtuCallback.onSetMTUFailure(new BleException("mtu change failed, gatt status " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Write write = this.write;
            if (write == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                this.write = null;
                write.callback.onWriteFailure(new BleException("write failed, gatt status " + status));
                return;
            }
            byte[] part = write.part();
            write.current++;
            write.callback.onWriteSuccess(write.current, write.total, part);
            if (write.current < write.total) {
                handler.postDelayed(this::writeNext, write.interval);
            } else {
                this.write = null;
            }
        }
    }
}
