/*
 * Connects to a remote Bluetooth device by its address over an RFCOMM socket and uses the socket's
 * streams for writes, polled reads and closing. The constructor stores the address and context,
 * asks the user to switch Bluetooth on when it is off, and notes whether the device reports an LE
 * or dual type. connect2 must succeed before write or read do anything, since both return early
 * while the streams are null. The adapter and socket fields are static, so all instances share the
 * adapter fetched by the latest constructor and the socket from the latest connect2.
 */
package printer.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Description:蓝牙连接
 */

public class BluetoothLink implements Link {

    public String tag = "Bluetooth";
    public String address = "";
    /**
     * Static, so it is shared by all instances: each connect2 attempt overwrites it and close
     * closes whichever socket it holds.
     */
    public static BluetoothSocket socket;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;
    /**
     * Set only by the constructor, for LE or dual-mode devices; isBle reports it and connect2 does
     * not read it.
     */
    public boolean lowEnergy = false;
    /**
     * Static and replaced by each constructor; it is null on hardware without Bluetooth, which
     * makes connect2 return -1 and listDevices return null.
     */
    public static BluetoothAdapter adapter;
    public Context context = null;

    public BluetoothLink(Context act, String add) {
        long st = 0;
        // An empty address or null context is only logged and construction goes on; a null address
        // would throw here instead.
        if (add.equals("")) {
            Log.e(tag, "Address is null");
        }
        if (act == null) {
            Log.e(tag, "context is null");
        }
        address = add;
        context = act;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Only a non-null context can show the enable request; the loop below then blocks this
            // thread, polling isEnabled for up to 5 s.
            if (context != null) {
                context.startActivity(enableBtIntent);
                st = System.currentTimeMillis();
                // wait up to 5 seconds for the user to enable Bluetooth
                while (System.currentTimeMillis() - st < 5000
                        && !adapter.isEnabled()) {
                }
            }
        }
        // BluetoothDevice.getType exists from API level 18, hence the check on the SDK string; an
        // invalid address skips the type probe and leaves lowEnergy false.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)
                && Integer.parseInt(Build.VERSION.SDK) >= 18) {

            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device != null) {
                if ((device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                        || (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    lowEnergy = true;
                }
            }
        }
    }

    @Override
    public int write(byte[] buffer) {
        // Returns the byte count after write and flush, or -2 when not connected or when writing
        // throws.
        if (outputStream != null) {
            try {
                outputStream.write(buffer);
                outputStream.flush();
                return buffer.length;
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }
        }
        return -2;
    }

    /**
     * Polls the stream every 20 ms, filling buffer from index 0 with at most len bytes; time is a
     * limit in milliseconds. Synchronized, so concurrent readers on one instance take turns.
     * Returns the byte count, or 0 when not connected.
     */
    @Override
    public synchronized int read(byte[] buffer, int len, int time) {
        // A len beyond the buffer is clamped: a buffer of 8 with len 16 reads at most 8 bytes.
        if (buffer.length < len) {
            Log.e(tag, String.format(
                    "the Read buffer is Out of Bound[%d < %d]", buffer.length,
                    len));
            len = buffer.length;
        }
        int readnum = 0;
        if (inputStream != null) {
            long st = System.currentTimeMillis();
            long lt = System.currentTimeMillis();
            boolean recved = false;
            while (readnum < len) {
                // stop on timeout, but keep reading while data is still arriving
                if (lt - st > time && !recved) {
                    break;
                }
                try {
                    try {
                        Thread.currentThread();
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int enable = inputStream.available();
                    int needlen = len - readnum;

                    // Capping at needlen keeps the read within len: with len 10, readnum 7 and 5
                    // bytes available, only 3 are read.
                    enable = (enable > needlen) ? needlen : enable;

                    if (enable > 0) {
                        recved = true;
                        readnum += inputStream.read(buffer, readnum, enable);

                    } else {
                        // A poll that finds nothing clears recved, so the time limit only ends the
                        // loop after a quiet poll; with time 100 and bytes on every poll, reading
                        // runs past 100 ms until len is reached.
                        recved = false;
                    }
                    lt = System.currentTimeMillis();
                } catch (IOException e) {
                    e.printStackTrace();
                    return readnum;
                }
            }
            return readnum;
        }
        return 0;
    }

    @Override
    public void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
            Thread.sleep(100);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(int event, String msg) {
    }

    /**
     * Returns 0 once a socket is connected and both streams are set; -5 for a malformed address;
     * -1 for a missing adapter, a missing context, Bluetooth still off after 5 s, or failure of
     * both socket attempts.
     */
    @Override
    public int connect2() {
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (context == null) {
                    Log.e(tag, "context is null");
                    return -1;
                }
                context.startActivity(enableBtIntent);
                long st = System.currentTimeMillis();
                while (System.currentTimeMillis() - st < 5000
                        && !adapter.isEnabled()) {
                }
                if (!adapter.isEnabled()) {
                    Log.e(tag, "BluetoothAdapter is disable");
                    return -1;
                }
            }
            UUID sppUUuid = UUID
                    .fromString("C9DF9CF9-CBBE-E473-B58A-F8C4C3C8B272");
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                // An ongoing discovery scan slows RFCOMM connection setup, so it is stopped first.
                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                try {
                    // first try the hidden RFCOMM channel 1 socket
                    Method m = device.getClass().getMethod(
                            "createRfcommSocket", int.class);
                    // createRfcommSocket is not public API, hence the reflection; any exception,
                    // whether the method is missing or connect fails, falls through to the
                    // UUID-based attempt.
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // fall back to the standard serial port profile
                try {
                    UUID uuid = UUID
                            .fromString("00001101-0000-1000-8000-00805f9b34fb");
                    // Failure to create this socket returns -1 at once; failure to connect it logs
                    // the address before returning -1.
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                } catch (Exception e) {
                    Log.e(tag, "Error creating socket");
                    return -1;
                }
                try {
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    return 0;
                } catch (IOException e) {
                    Log.e(tag, e.getMessage());
                    String msg = String.format(
                            "connect to %s failed", address);
                    Log.e(tag, msg);
                    return -1;
                }
            } else {
                String msg = String.format(
                        "%s is not a BluetoothAddress", address);
                Log.e(tag, msg);
                return -5;
            }
        } else
            Log.e(tag, "BluetoothAdapter is null");
        return -1;
    }

    @Override
    public boolean isBle() {
        return lowEnergy;
    }

    /**
     * Lists bonded devices only, in the set's iteration order: "[name]address" when name is true,
     * else the bare address. Returns null with no adapter, no context to request enabling,
     * Bluetooth still off after 5 s, or no paired devices.
     */
    @Override
    public String[] listDevices(boolean name) {
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (context == null) {
                    Log.e(tag, "context is null");
                    return null;
                }
                context.startActivity(enableBtIntent);
                long st = System.currentTimeMillis();
                while (System.currentTimeMillis() - st < 5000
                        && !adapter.isEnabled()) {
                }
                if (!adapter.isEnabled()) {
                    Log.e(tag, "BluetoothAdapter is disable");
                    return null;
                }
            }
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            int size = pairedDevices.size();
            if (size > 0) {
                String[] dev = new String[size];
                size = 0;
                for (BluetoothDevice device : pairedDevices) {
                    if (name)
                        dev[size++] = String.format("[%s]%s", device.getName(),
                                device.getAddress());
                    else
                        dev[size++] = String.format("%s", device.getAddress());
                }
                return dev;
            }
        }
        return null;
    }
}
