/*
 * Drives one BLE peripheral over GATT. Writes go to a single characteristic in chunks of at most
 * 20 bytes, and reads take whatever payload the GATT callback last stored in the static
 * readBuffer. connectionState, busy and readBuffer are static, so every instance shares them:
 * BleGattCallback sets them from Bluetooth callbacks, while the methods here poll them from the
 * caller's thread or from short-lived executor tasks. connect2 must reach state 1 before write or
 * read transfer anything, and close ends the GATT connection and resets the state to 0. Results
 * are byte counts, or negative codes on failure.
 */
package printer.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BleClient implements Link {
    public String tag = "BLE";
    /*  连接设备的地址 */
    public String address = "";
    /**
     * Shared by all instances. It is 0 while disconnected and 1 once the callback reports a
     * connection, and close and the disconnect callback reset it to 0.
     */
    public static int connectionState = 0;
    /**
     * Assigned only by the constructor, after the BLE feature check passes. connect2 and
     * listDevices return failure while it is null.
     */
    public static BluetoothAdapter bluetoothAdapter = null;
    public Context context = null;
    public boolean lowEnergy = false;
    public BluetoothManager bluetoothManager = null;
    /**
     * A per-instance adapter obtained through the manager in connect2, separate from the static
     * one. The disconnect callback clears it.
     */
    public BluetoothAdapter adapter = null;
    public BluetoothDevice device = null;
    public BluetoothGatt gatt = null;
    /**
     * Created once per instance and bound to this client, it is handed to connectGatt so GATT
     * events update this client's fields and the shared statics.
     */
    public final BluetoothGattCallback gattCallback = new BleGattCallback(this);

    /**
     * Holds the latest notification payload from the read characteristic. readFromBuffer sets it
     * back to null after each attempt, so the next wait blocks until a new notification arrives.
     */
    public static byte[] readBuffer;
    /**
     * Set by the callback from the status characteristic. writeChunks pauses while it is true.
     */
    public static boolean busy;

    /**
     * Returns -2 when index + length runs past the buffer or when the service or characteristic is
     * missing; otherwise it returns the number of bytes sent. The loop stops once everything is
     * sent, when connectionState drops to 0, or when the thread is interrupted. A failed
     * writeCharacteristic retries the same chunk, because the counters advance only on success.
     * For example, length 45 goes out as chunks of 20, 20 and 5 and returns 45.
     */
    public final int writeChunks(byte[] buffer, int index, int length) {
        if (buffer.length < index + length) {
            return -2;
        }
        BluetoothGattService service = this.gatt != null ? this.gatt.getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")) : null;
        if (service == null) {
            Log.e("BLE", "service is not found");
            return -2;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
        if (characteristic == null) {
            Log.e(this.tag, "BluetoothGattCharacteristic not found.");
            return -2;
        }

        characteristic.setWriteType(1);
        int offset = 0;
        // Data is sent in packets of at most 20 bytes while the device is not busy
        while (length > 0 && connectionState != 0 && !Thread.currentThread().isInterrupted()) {
            if (busy) {
                // Polls every 50 ms while the device reports busy. On interruption the flag is
                // restored so the loop condition ends the loop and the bytes sent so far are
                // returned.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

                Log.v(this.tag, "is busy");
            } else {
                if (length > 20) {
                    byte[] sub_data = new byte[20];
                    for (int j = 0; j < 20; j++) {
                        sub_data[j] = buffer[index + j];
                    }
                    characteristic.setValue(sub_data);
                    if (!this.gatt.writeCharacteristic(characteristic)) {
                        continue;
                    }
                    length -= 20;
                    index += 20;
                    offset += 20;
                } else {
                    byte[] sub_data = new byte[length];
                    for (int j = 0; j < length; j++) {
                        sub_data[j] = buffer[index + j];
                    }
                    characteristic.setValue(sub_data);
                    if (!this.gatt.writeCharacteristic(characteristic)) {
                        continue;
                    }
                    offset += length;
                    index += length;
                    length = 0;
                }
            }
        }
        return offset;
    }

    /**
     * Waits up to 1000 ms on a ReadBufferWaiter for a notification, then copies at most length
     * bytes of it into buffer starting at index. The returned value is the full notification
     * length even when fewer bytes were copied, and it is 0 on timeout or any other exception.
     */
    public final int readFromBuffer(byte[] buffer, int index, int length) {
        int read_length = 0;
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future future = executorService.submit(new ReadBufferWaiter(this));
        try {
            read_length = (Integer) future.get(1000L, TimeUnit.MILLISECONDS);
            if (read_length > 0) {
                for (int i = 0; i < read_length && i < length; i++) {
                    buffer[index + i] = readBuffer[i];
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        // Every path cancels the wait and shuts its executor down. Clearing readBuffer drops any
        // bytes that were not copied and makes the next call wait for a fresh notification.
        future.cancel(true);
        executorService.shutdown();
        readBuffer = null;
        return read_length;
    }

    /**
     * If the BLE feature is missing, the constructor returns early and leaves address, context and
     * the static adapter unchanged. A disabled adapter triggers an enable request followed by a
     * spin of up to 5000 ms. On API level 18 and above, the remote device's type decides
     * lowEnergy.
     */
    public BleClient(Context context, String address) {
        if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Toast.makeText(context, "BLE not supported.", 0).show();
            Log.e(this.tag, "BLE not supported.");
            return;
        }
        if (address.equals("")) {
            Log.e(this.tag, "Address is null");
        }
        this.address = address;
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {

            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");

            if (this.context != null) {
                this.context.startActivity(enableIntent);
                long waitTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - waitTime < 5000 && !bluetoothAdapter.isEnabled()) {
                }
            }
        }
        if (Integer.parseInt(Build.VERSION.SDK) >= 18) {
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(this.address);
            if (remoteDevice.getType() == 2 || remoteDevice.getType() == 3) {
                this.lowEnergy = true;
            }
        }
    }

    @Override
    public void onEvent(int event, String data) {
    }

    /**
     * Returns 0 once the callback reports state 1, -1 on any adapter, manager, GATT or timeout
     * failure, and -5 when the device is not found or bonding cannot be started.
     */
    @Override
    public int connect2() {
        if (bluetoothAdapter == null) {
            Log.e(this.tag, "BluetoothAdapter is null");
            return -1;
        }
        // Uses the same enable request and 5-second spin as the constructor, failing with -1 if
        // the adapter is still off afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            if (this.context == null) {
                Log.e(this.tag, "context is null");
                return -1;
            }
            this.context.startActivity(enableIntent);
            long waitTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - waitTime < 5000 && !bluetoothAdapter.isEnabled()) {
            }
            if (!bluetoothAdapter.isEnabled()) {
                Log.e(this.tag, "BluetoothAdapter is disable");
                return -1;
            }
        }
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
        }
        if (this.bluetoothManager == null) {
            Log.e(this.tag, "Unable to initialize BluetoothManager.");
            return -1;
        }
        this.adapter = this.bluetoothManager.getAdapter();
        if (this.adapter == null) {
            Log.e(this.tag, "Unable to obtain a BluetoothAdapter.");
            return -1;
        }
        this.device = this.adapter.getRemoteDevice(this.address);
        if (this.device == null) {
            Log.w(this.tag, "Device not found.  Unable to connect.");
            return -5;
        }
        // For a device in this bond state, the code sets the PIN, starts bonding and confirms
        // pairing. Only the createBond result decides whether to go on, and the GATT connection
        // then uses autoConnect true. Other devices connect directly with autoConnect false.
        if (this.device.getBondState() == 10) {
            byte[] pin = new byte[]{48, 48, 49, 50, 51, 52};
            boolean pin_set = this.device.setPin(pin);
            boolean bond_create = this.device.createBond();
            boolean paired = false;
            try {
                paired = this.device.setPairingConfirmation(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            Log.v(this.tag, "Auto pair:SetPin:" + pin_set + ",CreateBond:" + bond_create + ",Pair:" + paired);
            if (!bond_create) {
                return -5;
            }
            this.gatt = this.device.connectGatt(this.context, true, this.gattCallback);
        } else {
            this.gatt = this.device.connectGatt(this.context, false, this.gattCallback);
        }
        if (!this.gatt.connect()) {
            Log.e(this.tag, String.format("connect to %s failed", new Object[]{this.address}));
            return -1;
        }
        // Waits up to 2000 ms for the callback to set a non-zero state. A timeout or error here is
        // only printed, and the state check below decides between 0 and -1.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future future = executorService.submit(new ConnectionStateWaiter(this));
        try {
            future.get(2000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        future.cancel(true);
        executorService.shutdown();
        if (connectionState == 1) {
            return 0;
        }
        Log.e(this.tag, "The Bluetooth Adapter is abnormal,Please restart the android device");
        return -1;
    }

    @Override
    public void close() {
        // connectionState is reset only when a GATT connection exists, so calling close again does
        // nothing.
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            this.gatt = null;
            connectionState = 0;
        }
    }

    @Override
    public int write(byte[] data) {
        // Returns -2 without writing when the state is not 1. Otherwise the whole array goes
        // through writeChunks on an executor.
        if (connectionState != 1)
            return -2;
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future future = executorService.submit(new WriteDataTask(this, data));
        int ret = -2;
        try {
            // The time limit is one millisecond per byte, so 200 bytes allow 200 ms and an empty
            // array gives a zero limit. On timeout or error the result stays -2 even if some
            // chunks already went out.
            ret = ((Integer) future.get(data.length, TimeUnit.MILLISECONDS)).intValue();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        future.cancel(true);
        executorService.shutdown();
        return ret;
    }

    @Override
    public synchronized int read(byte[] buffer, int length, int timeout) {
        // When length exceeds the buffer size, it is cut down to buffer.length after the error is
        // logged.
        if (buffer.length < length) {
            Log.e(this.tag, String.format("the Read buffer is Out of Bound[%d < %d]", new Object[]{Integer.valueOf(buffer.length), Integer.valueOf(length)}));
            length = buffer.length;
        }

        int length_remain = length;

        int read_len = 0;

        // Returns 0 at once when not connected. Otherwise it polls every 20 ms and adds each
        // readFromBuffer result to read_len, which is also the offset for the next copy. The
        // elapsed time is checked only before each pass, and each readFromBuffer call can block
        // for up to 1000 ms, so the total can run past timeout. For example, with length 10,
        // notifications of 4 and 6 bytes bring read_len to 4 and then 10, and the loop ends.
        if (connectionState == 1) {
            long beginTime = System.currentTimeMillis();
            int read_slop = 0;
            while (true) {
                long endTime = System.currentTimeMillis();
                if ((read_len >= length) || ((long) timeout < endTime - beginTime)) break;
                Thread.currentThread();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                length_remain = length - read_len;
                if (length_remain > 0) {
                    read_slop = readFromBuffer(buffer, read_len, length_remain);
                    read_len += read_slop;
                }
            }
        }
        return read_len;
    }

    @Override
    public boolean isBle() {
        return this.lowEnergy;
    }

    @Override
    public String[] listDevices(boolean isReturnName) {
        if (bluetoothAdapter == null)
            return null;
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            if (this.context == null) {
                Log.e(this.tag, "context is null");
                return null;
            }
            this.context.startActivity(enableIntent);
            long waitTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - waitTime < 5000 && !bluetoothAdapter.isEnabled()) {
            }
            if (!bluetoothAdapter.isEnabled()) {
                Log.e(this.tag, "BluetoothAdapter is disable");
                return null;
            }
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        int device_count = pairedDevices.size();
        if (device_count > 0) {
            String[] devices_list = new String[device_count];
            int index = 0;
            for (BluetoothDevice device : pairedDevices) {
                if (isReturnName) {
                    devices_list[index] = String.format("[%s]%s", new Object[]{device.getName(), device.getAddress()});
                } else {
                    devices_list[index] = String.format("%s", new Object[]{device.getAddress()});
                }

                index++;
            }
            return devices_list;
        }
        return null;
    }

    /**
     * These static accessors let BleGattCallback and the Callable tasks read and change this
     * client's fields and the shared static state.
     */
    public static int writeData(BleClient client, byte[] buffer, int index, int length) {
        return client.writeChunks(buffer, index, length);
    }

    public static String getTag(BleClient client) {
        return client.tag;
    }

    public static void setConnectionState(int state) {
        connectionState = state;
    }

    public static void setAdapter(BleClient client, BluetoothAdapter a) {
        client.adapter = a;
    }

    public static void setDevice(BleClient client, BluetoothDevice d) {
        client.device = d;
    }

    public static void setGatt(BleClient client, BluetoothGatt g) {
        client.gatt = g;
    }

    public static void setBluetoothManager(BleClient client, BluetoothManager m) {
        client.bluetoothManager = m;
    }

    public static BluetoothGatt getGatt(BleClient client) {
        return client.gatt;
    }

    public static void setBusy(boolean bz) {
        busy = bz;
    }

    public static void setReadBuffer(byte[] buffer) {
        readBuffer = buffer;
    }

    public static BluetoothDevice getDevice(BleClient client) {
        return client.device;
    }

    public static BluetoothAdapter getAdapter(BleClient client) {
        return client.adapter;
    }

    public static BluetoothManager getBluetoothManager(BleClient client) {
        return client.bluetoothManager;
    }

    public static byte[] getReadBuffer() {
        return readBuffer;
    }

    public static int getConnectionState() {
        return connectionState;
    }
}
