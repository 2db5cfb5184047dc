/*
 * Screen for finding and picking a Bluetooth scale. Buttons turn the adapter on or off and start
 * or stop discovery, a receiver adds found named devices to one list, and tapping a device asks
 * the BluetoothBalance singleton to connect. Between onStart and onStop this screen owns the
 * singleton's message handler, so connection status texts land in its message list. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.R;

public class BluetoothBalanceActivity extends AppCompatActivity implements View.OnClickListener {

    private BluetoothAdapter mBluetoothAdapter;
    private BlueToothStateReceiver mReceiver;
    private RvAdapter mRvAdapter;
    private MsgAdapter mMessageAdapter;
    private Handler mMessageHandler;

    public static final int REQUEST_BT_ENABLE_CODE = 200;

    /**
     * 其他页面跳转至此页面
     *
     * @param activity 上下文对象
     */
    public static void start(AppCompatActivity activity) {
        Intent intent = new Intent(activity, BluetoothBalanceActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blue_balance_activity);
        // Bound to the main looper because BluetoothBalance sends from its connector and read
        // threads, so the message list is only updated on the UI thread.
        mMessageHandler = new Handler(getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                if (msg.what == BluetoothBalance.EXTRA_MESSAGE) {
                    String message = (String) msg.obj;
                    if (message != null && !TextUtils.isEmpty(message))
                        mMessageAdapter.addMessage(message);
                }
            }
        };

        initUI();
        registerRec();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothBalance.getInstance().setMessageHandler(mMessageHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothBalance.getInstance().setMessageHandler(mMessageHandler);
    }

    @Override
    protected void onStop() {
        // From stop until the next start, connection messages are dropped; onStart registers the
        // handler again.
        BluetoothBalance.getInstance().setMessageHandler(null);
        super.onStop();
    }

    /***************************初始化组件和布局**********************/

    private void initUI() {

        findViewById(R.id.open).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        //搜索到的蓝牙设备列表
        RecyclerView rv_devices = findViewById(R.id.devices);
        rv_devices.setLayoutManager(new LinearLayoutManager(this));
        rv_devices.setAdapter(mRvAdapter = new RvAdapter(this));
        mRvAdapter.setOnItemClickListener(new RvAdapter.OnItemClickListener() {
            @Override
            public void onClick(BluetoothDevice dev) {
                // Taps are ignored during an attempt; connect() may also join a previous read
                // thread on this UI thread before starting the new attempt.
                if(BluetoothBalance.getInstance().getState() == BluetoothBalance.STATE_CONNECTING){
                    return;
                }
                BluetoothBalance.getInstance().connect(dev);
            }

        });
        //消息列表
        RecyclerView rv_msglist = findViewById(R.id.msglist);
        rv_msglist.setLayoutManager(new LinearLayoutManager(this));
        rv_msglist.setAdapter(mMessageAdapter = new MsgAdapter(this));
    }

    /***************************蓝牙方法实现***********************/

    private void openBT() {
        // getDefaultAdapter returns null only on devices without Bluetooth, so the screen closes.
        if (mBluetoothAdapter == null) {
            finish();   //设备不支持蓝牙
            return;
        }
        // When enable() returns false, the system enable dialog is shown and its answer arrives in
        // onActivityResult under REQUEST_BT_ENABLE_CODE; the location check runs either way.
        if (!mBluetoothAdapter.enable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_BT_ENABLE_CODE);
        }
        checkLocationService();
    }

    private void registerRec() {
        mReceiver = new BlueToothStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // ACTION_FOUND fills the device list during discovery; ACTION_DISCOVERY_FINISHED fires
        // when a scan ends, including after cancelDiscovery in stopBluetooth.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 检查位置服务是否打开
     */
    private void checkLocationService() {
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, a toast is shown and the location
        // settings screen opens 2000 ms later through a Handler on the calling thread's looper,
        // the main one here.
        boolean enable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enable) {
            Toast.makeText(BluetoothBalanceActivity.this, "\u4e3a\u63d0\u9ad8\u84dd\u7259\u626b\u63cf\u7cbe\u5ea6\uff0c\u8bf7\u5f00\u542fGPS\u5b9a\u4f4d\u670d\u52a1", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; both lists are emptied as well.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mMessageAdapter != null)
            mMessageAdapter.clearMsgList();
        if (mRvAdapter != null)
            mRvAdapter.clearDevices();
        super.onDestroy();
    }


    /************************蓝牙广播接收器************************/

    /**
     * 蓝牙广播接收器
     */
    class BlueToothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices without a name are skipped, so only named devices can be tapped to
                    // connect.
                    if (mRvAdapter != null && dev.getName() != null) {
                        mRvAdapter.addDevice(dev);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED://搜索结束
                    mMessageAdapter.addMessage("\u641c\u7d22\u7ed3\u675f");
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request from openBT is handled; other result codes add no message.
        if (requestCode == REQUEST_BT_ENABLE_CODE) {
            if (resultCode == RESULT_OK) {
                mMessageAdapter.addMessage("\u7528\u6237\u540c\u610f\u6253\u5f00\u84dd\u7259");
            } else if (resultCode == RESULT_CANCELED) {
                mMessageAdapter.addMessage("\u7528\u6237\u62d2\u7edd\u6253\u5f00\u84dd\u7259");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.open) {
            openBT();
            mMessageAdapter.addMessage("\u6253\u5f00\u84dd\u7259");
        } else if (id == R.id.close) {
            closeBluetooth();
        } else if (id == R.id.start) {
            // mBluetoothAdapter is set once in onCreate. When it is null, openBT finishes the
            // screen and startBluetooth then returns without scanning.
            if(mBluetoothAdapter != null)
                startBluetooth();
            else{
                openBT();
                startBluetooth();
            }
        } else if (id == R.id.stop) {
            stopBluetooth();
        }
    }

    /**
     * 关闭蓝牙
     */
    private void closeBluetooth() {
        if (mBluetoothAdapter != null) {
            // Only the adapter is turned off; BluetoothBalance.disconnect is not called here.
            mBluetoothAdapter.disable();
            mMessageAdapter.addMessage("\u5173\u95ed\u84dd\u7259");
        }
    }

    /**
     * 开始扫描蓝牙设备
     */
    private void startBluetooth() {
        //清除设备列表，开始扫描
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
            // Reached only when no scan is running, so a second tap neither restarts discovery nor
            // clears results mid-scan.
            mRvAdapter.clearDevices();
            mBluetoothAdapter.startDiscovery();
            mMessageAdapter.addMessage("\u5f00\u59cb\u641c\u7d22\u84dd\u7259");
        }

    }

    /**
     * 停止扫描蓝牙设备
     */
    private void stopBluetooth() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            // Cancelling makes the system send ACTION_DISCOVERY_FINISHED, which the receiver logs
            // in the message list.
            mBluetoothAdapter.cancelDiscovery();
        }
    }


}
