/*
 * Keeps one process-wide RFCOMM connection to a Bluetooth scale, reads its text on a background
 * thread and exposes the latest parsed reading. connect starts a connector thread that opens the
 * socket, saves the MAC and then starts the read thread; disconnect stops reading, clears the
 * reading and closes the socket. Status texts go to whichever Handler was set last, so a caller
 * that wants them must set its handler again after another caller has replaced or cleared it.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothBalance {
    private static final String TAG = "BluetoothBalance";

    /**
     * Read-loop flag shared between callers and the read thread; disconnect clears it, and
     * connectBluetooth sets it again only after joining the old thread.
     */
    private volatile boolean canRecv = true;
    /*--------------------------------------------------------------------------------------------*/
    private BluetoothSocket mSocket = null;
    private BluetoothDevice mDevice;
    private InputStream btIs = null;
    /*--------------------------------------------------------------------------------------------*/
    /**
     * BT设备连接状态：未连接、连接中、已连接
     */
    private int state = STATE_NONE;
    /**
     * 发送给界面的消息类型
     */
    public static final int EXTRA_MESSAGE = 4249;
    /**
     * BT设备未连接
     */
    public static final int STATE_NONE = 0;
    /**
     * BT设备连接中
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * BT设备已连接
     */
    public static final int STATE_CONNECTED = 2;
    /**
     * 蓝牙模块安卓默认UUID
     */
    public static final String BT_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    private Thread weightThread;
    private String mWeight;
    private Handler messageHandler;


    public static BluetoothBalance getInstance() {
        return SINGLETON.INSTANCE;
    }

    /**
     * Holder class: the instance is built the first time getInstance touches it, under the JVM's
     * class-initialization lock.
     */
    private static class SINGLETON {
        public static BluetoothBalance INSTANCE = new BluetoothBalance();
    }

    public void setMessageHandler(Handler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Needs the flag set by the connector thread and a live socket; disconnect nulls the socket,
     * so this is false right after it.
     */
    public boolean isConnected() {
        return state == STATE_CONNECTED && mSocket != null && mSocket.isConnected();
    }

    public int getState() {
        return state;
    }


    public void connect(BluetoothDevice mDevice) {
        if (mDevice == null) {
            return;
        }

        if (state == STATE_CONNECTING) {
            return;
        }

        // When already connected, a different address disconnects and reconnects, and the same
        // address is left as it is.
        if (isConnected()) {
            if (!mDevice.getAddress().equals(this.mDevice.getAddress())) {
                disconnect();
                connectBluetooth(mDevice);
            }
        } else {
            connectBluetooth(mDevice);
        }
    }

    public void connect(String mac) {
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }

    /**
     * Flags and weight are reset before the close. A read blocked on the socket is ended by the
     * close and leaves through its catch path, so no disconnect message is sent in that case.
     */
    public void disconnect() {
        canRecv = false;
        state = STATE_NONE;
        if (weightThread != null) {
            weightThread.interrupt();
        }
        setWeight("");
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
                btIs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getWeight() {
        return mWeight;
    }


    /**
     * 连接蓝牙设备
     *
     * @param mDevice 设备
     */
    private void connectBluetooth(BluetoothDevice mDevice) {
        if (state == STATE_CONNECTING) {
            return;
        }
        // Let a previous read thread end its disconnect before connecting again.
        Thread old = weightThread;
        if (old != null && !canRecv) {
            try {
                old.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.mDevice = mDevice;
        canRecv = true;
        // Set before the thread starts, so further connect calls return early at the
        // STATE_CONNECTING checks until this attempt succeeds or fails.
        state = STATE_CONNECTING;
        new Thread(() -> {
            try {
                sendHandlerMsg("\u5f00\u59cb\u8fde\u63a5 " + mDevice.getName());
                BluetoothSocket tmp = mDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
                // Stored before the blocking connect(), so a disconnect during the attempt can
                // close this socket.
                mSocket = tmp;
                if (tmp != null) {
                    tmp.connect();
                    btIs = mSocket.getInputStream();
                    state = STATE_CONNECTED;
                    // BluetoothHandler.connect() and autoConnect read this saved MAC back later.
                    SharedPreferencesUtils.writeMac(mDevice.getAddress());
                    sendHandlerMsg("\u8fde\u63a5 " + mDevice.getName() + "\u6210\u529f\uff01");
                    startReadThread();
                }
            } catch (IOException e) {
                state = STATE_NONE;
                e.printStackTrace();
                sendHandlerMsg(String.format("\u9519\u8bef\uff1a%s", e.getMessage()));
            }

        }).start();
    }

    /**
     * 启动接收线程
     */
    private void startReadThread() {
        if (btIs == null) {
            return;
        }
        weightThread = new Thread(() -> {
            byte[] buffer;
            int bytes;
            // 读取出错时只断开连接，不发送断开消息
            boolean failed = false;
            try {
                while (canRecv) {
                    buffer = new byte[100];
                    // At end of stream read returns -1, the String constructor then throws, and
                    // the catch path disconnects.
                    bytes = btIs.read(buffer);
                    String s = new String(buffer, 0, bytes, "utf-8");
                    // Each chunk is reversed before parsing; for example, received "gk005.1"
                    // becomes "1.500kg", which cutZero turns into "1.5".
                    setWeight(new StringBuffer(s).reverse().toString());
                }
            } catch (Exception e) {
                failed = true;
                disconnect();
                return;
            } finally {
                if (!failed) {
                    sendHandlerMsg(String.format("\u65ad\u5f00 %s\u6210\u529f\uff01", mDevice.getName()));
                }
            }
        });
        weightThread.start();
    }

    /**
     * 发送消息到主界面handler
     *
     * @param content 消息文本字符串
     */
    private void sendHandlerMsg(String content) {
        // With no handler set, messages are dropped rather than queued.
        if (messageHandler == null) {
            return;
        }
        if (content != null && !"".equals(content)) {
            Message msg = new Message();
            msg.what = EXTRA_MESSAGE;
            msg.obj = content;
            messageHandler.sendMessage(msg);
        }
    }

    private void setWeight(String s) {
        mWeight = cutZero(s);
    }

    //只保留开头的数字部分，去掉末尾的非数字字符
    private String cutZero(String str) {
        String result = "";

        // 使用正则表达式进行匹配
        Pattern pattern = Pattern.compile("^((\\d*)(\\.\\d*)?)([^\\d]*)$");
        Matcher matcher = pattern.matcher(str.trim());
        if (!matcher.matches()) {
            return result;
        }
        String s = matcher.group(1);
        try {

            // 如果匹配成功，则将前面的数字部分存入result中
            if (s != null)
                result = Float.toString(Float.parseFloat(s));
        } catch (Exception e) {

        }

        return result;
    }

}
