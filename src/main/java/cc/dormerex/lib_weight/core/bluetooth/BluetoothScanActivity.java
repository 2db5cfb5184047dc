/*
 * Discovers nearby Bluetooth devices, lists them, lets the user set a remark for each device on a
 * server, and connects the chosen one through the BluetoothScale singleton. initBluetooth
 * registers the discovery receiver and builds the adapter before discovery starts, because the
 * receiver calls into deviceAdapter. The list holds a group for the device passed in the launching
 * intent, if any, followed by the discovered devices. The remarks map, keyed by uppercase address,
 * is filled by the search request and by a successful save, and is read when rows are bound.
 * stopScan runs before connecting and in onDestroy, and the handler is registered with the scale
 * in onCreate and removed in onDestroy.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.R;

import bluetooth.BluetoothScale;
import bluetooth.DeviceGroup;
import device.DeviceInfo;
import dialog.ProgressDialogHelper;
import api.ApiClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

/**
 * 蓝牙设备扫描
 */
@SuppressLint("MissingPermission")
public class BluetoothScanActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothScanner";
    /**
     * Intent extra keys read by getLocalScaleDevice; only the MAC extra is required for a local
     * device to exist.
     */
    private static final String EXTRA_DEVICE_MAC = "EXTRA_DEVICE_MAC";
    private static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    private static final String EXTRA_DEVICE_REMARK = "EXTRA_DEVICE_REMARK";

    /**
     * Stays null until initBluetooth runs; startScan and stopScan check for null before using it.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in initBluetooth before discovery starts, since the receiver, the save callback and
     * the handler all dereference it.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Added to the BluetoothScale singleton in onCreate and removed in onDestroy.
     */
    public final ActivityHandler handler = new ActivityHandler(this);

    /**
     * 定义搜索广播
     */
    public BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            // Only the found-device action is handled, which matches the single action in the
            // filter registered in initBluetooth.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev != null) {
                    // The adapter drops unnamed devices, the local device and duplicates, so this
                    // can fire many times for the same device.
                    deviceAdapter.onDeviceFound(dev);
                }
            }
        }
    };

    /**
     * 显示一个短时间的Toast消息
     *
     * @param msg 要显示的消息
     */
    public final void showToast(String msg) {
        // No toast is shown once the activity is finishing.
        if (!isFinishing()) {
            Toast.makeText(BluetoothScanActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 在UI线程显示一个短时间的Toast消息
     *
     * @param msg 要显示的消息
     */
    private void showToastAsync(String msg) {
        // runOnUiThread runs at once on the main thread and posts from any other thread, so OkHttp
        // callbacks can call this as well.
        runOnUiThread(() -> showToast(msg));
    }

    /**
     * 显示设置备注对话框
     *
     * @param info 正在设置的设备信息
     */
    public final void showRemarkDialog(DeviceInfo info) {
        if (info == null) {
            return;
        }
        // 取蓝牙地址
        String macAddress = info.getAddress().toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 自定义布局
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_scale_setting, null);
        EditText bluetoothRemarkInput = dialogView.findViewById(R.id.remark_input);
        EditText bluetoothAddressInput = dialogView.findViewById(R.id.address_input);
        // The field with id address_input is filled with the device name; only the remark field is
        // read when saving.
        bluetoothAddressInput.setText(info.getName());
        bluetoothRemarkInput.setText(info.getAlias());

        // The confirm handler gets the uppercase MAC captured above, so the saved remark and the
        // remarks map use the same key form.
        builder.setTitle(TextUtils.isEmpty(info.getAlias()) ? "设置蓝牙磅秤信息" : "修改蓝牙磅秤信息")
                .setView(dialogView)
                .setPositiveButton("确认", (dialog, which) -> saveRemark(bluetoothRemarkInput, macAddress, dialog, which))
                .setNegativeButton("取消", (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * 保存输入的备注名到服务器
     *
     * @param remarkInput 备注输入框
     * @param macAddress  设备地址
     * @param dialog      设置对话框
     * @param which       点击的按钮
     */
    public final void saveRemark(EditText remarkInput, String macAddress, DialogInterface dialog, int which) {
        String remark = remarkInput.getText().toString().trim();
        // An empty or all-whitespace remark sends no request and only shows a toast.
        if (TextUtils.isEmpty(remark)) {
            showToastAsync("请输入备注名");
            return;
        }
        // JSONObject.quote escapes both values into JSON strings; for example, a remark A"B
        // becomes "A\"B" in the body. The response is handled on an OkHttp thread.
        ApiClient.post("/api/producer/bluetooth/scale/save",
                RequestBody.create(String.format("{\"mac\": %s, \"remark\": %s}", JSONObject.quote(macAddress), JSONObject.quote(remark)),
                        MediaType.get("application/json; charset=utf-8")),
                new SaveRemarkCallback(this, dialog, macAddress, remark));
    }

    /**
     * 连接蓝牙设备
     *
     * @param info 正在连接的设备
     */
    public final void connectDevice(DeviceInfo info) {
        if (info == null) {
            return;
        }
        ProgressDialogHelper.showLoading(BluetoothScanActivity.this, "连接中...");
        // Cancels discovery and unregisters the receiver, so the list stops growing while the
        // connection is made.
        stopScan();
        // After connect emits, the chain waits 500 ms and then reads isConnected from the
        // singleton instead of using the emitted value. The result goes to onConnectResult and any
        // error goes to onConnectError.
        BluetoothScale.getInstance().connect(info)
                .delay(500L, TimeUnit.MILLISECONDS)
                .flatMap(connected -> Observable.just(BluetoothScale.getInstance().isConnected()))
                .subscribe(this::onConnectResult, this::onConnectError);
    }

    /**
     * 获取本地的蓝牙设备信息
     */
    public final DeviceInfo getLocalScaleDevice() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra(EXTRA_DEVICE_MAC);
        String name = intent.getStringExtra(EXTRA_DEVICE_NAME);
        String remark = intent.getStringExtra(EXTRA_DEVICE_REMARK);
        // No MAC extra means no local device group; the name and remark extras may be null.
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        SentryLogcatAdapter.i(TAG, "getLocalScaleDevice: " + mac + " " + name + " " + remark);
        return new DeviceInfo(mac, name, remark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scale_scan);
        setTitle(R.string.title_bluetooth_scan);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The returned value is discarded here and only the log line is written; initBluetooth
        // reads the extras again for the adapter.
        getLocalScaleDevice();
        initBluetooth();
        // 注册handler以接收蓝牙秤的消息
        BluetoothScale.getInstance().addHandler(handler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops discovery and unregisters the receiver if it is still registered, then closes any
        // progress dialog left open by a connect attempt.
        stopScan();
        ProgressDialogHelper.dismiss();
        // 取消handler的注册
        BluetoothScale.getInstance().removeHandler(handler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, while only the home button closes the activity.
        return true;
    }

    /**
     * 初始化蓝牙设备
     */
    private void initBluetooth() {

        // 注册搜索设备广播
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // On API 33 and above the overload with a flag is used; RECEIVER_EXPORTED lets the
            // system discovery broadcast reach the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mScanReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(mScanReceiver, filter);
            }
        } catch (Exception e) {
            // A registration failure is only printed, and setup continues without any list updates
            // from discovery.
            e.printStackTrace();
        }

        // Built before startScan so that the receiver never sees a null adapter.
        deviceAdapter = new DeviceAdapter(getLocalScaleDevice());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(deviceAdapter);

        // 初始化蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so the screen closes.
        if (mBluetoothAdapter == null) {
            showToastAsync(getString(R.string.ble_not_supported));
            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            showToastAsync("未开启蓝牙功能");
            // finish() does not leave this method, so control still reaches startScan below.
            finish();
        }
        startScan();
    }

    /**
     * 定义一个按钮事件，防止快速多次点击问题， 1s内只响应一次
     **/
    public abstract class ThrottledClickListener implements View.OnClickListener {
        /**
         * Each listener keeps its own timestamp, so the three listeners on a row throttle
         * independently. It starts at 0, so the first click always passes.
         */
        public long lastClickTime = 0;

        @Override
        public final void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            // Clicks at 0, 400 and 1000 ms fire at 0 and 1000; the click at 400 is dropped because
            // only 400 ms had passed.
            if (currentTime - lastClickTime >= 1000) {
                lastClickTime = currentTime;
                onThrottledClick(v);
            }
        }

        /**
         * 具体的点击事件，子类重写
         */
        public abstract void onThrottledClick(View v);
    }

    /**
     * 保存蓝牙设备备注的请求回调
     **/
    public static class SaveRemarkCallback implements Callback {
        /**
         * A strong reference held until OkHttp finishes the request.
         */
        private final BluetoothScanActivity activity;
        private final DialogInterface dialog;
        private final String mac;
        private final String remark;

        SaveRemarkCallback(BluetoothScanActivity activity, DialogInterface dialog, String mac, String remark) {
            this.activity = activity;
            this.dialog = dialog;
            this.mac = mac;
            this.remark = remark;
        }

        private void refreshAdapter() {
            // Called through runOnUiThread, because notifyDataSetChanged must run on the main
            // thread.
            activity.deviceAdapter.refresh();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // An I/O failure shows the exception message after the fixed prefix.
            activity.showToastAsync("设置失败，" + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // A null body or non-JSON text throws inside the try and ends in the generic
                // failure toast.
                JSONObject result = new JSONObject(response.body().string());
                boolean isSuccess = result.getBoolean("success");
                // Only success true closes the dialog and stores the remark. A false value or a
                // missing key falls through to the failure toast below.
                if (isSuccess) {
                    dialog.cancel();
                    // Stored under the uppercase MAC, the same key form bindDevice looks up, so
                    // the new remark shows without fetching again.
                    activity.deviceAdapter.remarks.put(mac.toUpperCase(), remark);
                    activity.runOnUiThread(this::refreshAdapter);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.showToastAsync("设置失败，请稍候重试");
        }
    }

    /**
     * 设备列表适配器
     **/
    public class DeviceAdapter extends RecyclerView.Adapter {

        /**
         * Always the last group in groups; it is the only group that clear and onDeviceFound
         * change.
         */
        public final DeviceGroup otherGroup = new DeviceGroup("其他设备");
        public DeviceInfo localDevice;
        /**
         * Order is the local group, when present, then otherGroup. Every position calculation
         * below walks this list in that order.
         */
        public ArrayList<DeviceGroup> groups = new ArrayList<DeviceGroup>();
        /**
         * Keys are uppercase MACs; values come from the search response or a successful save.
         */
        public Map<String, String> remarks = new HashMap<String, String>();
        /**
         * Rebuilt for each new device so remark fetching waits until discovery goes quiet.
         */
        public Timer scanTimer;

        /**
         * 构造函数
         *
         * @param localDevice 本地保存的设备
         */
        public DeviceAdapter(DeviceInfo localDevice) {
            if (localDevice != null) {
                ArrayList<DeviceInfo> devices = new ArrayList<>();
                devices.add(localDevice);
                groups.add(new DeviceGroup("本地设备", devices));
                this.localDevice = localDevice;
            }
            groups.add(otherGroup);
        }

        /**
         * 清理列表
         */
        public void clear() {
            // Only discovered devices are removed; the local device group stays.
            otherGroup.clearDevices();
            refresh();
        }

        /**
         * 检测到新设备时的回调
         *
         * @param device 扫描到的设备
         */
        public void onDeviceFound(BluetoothDevice device) {
            // Devices without a name are never listed.
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            DeviceInfo newDevice = new DeviceInfo(device);
            if (newDevice.isSameDevice(localDevice)) {
                // 本地设备，不放到搜索结果中
                return;
            }
            // Each new device is added once, then the group is re-sorted and the whole list
            // redrawn.
            if (!otherGroup.containsDevice(newDevice)) {
                otherGroup.addDevice(newDevice);
                otherGroup.sortDevices();
                refresh();

                // Each new device restarts a 500 ms timer, so a fetch runs only after a quiet gap.
                // With devices at 0, 200 and 900 ms, fetches run at 700 and 1400 ms. The task runs
                // on the Timer's own thread.
                if (scanTimer != null) {
                    scanTimer.cancel();
                }
                scanTimer = new Timer();
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchRemarks();
                    }
                }, 500);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each group takes one header row plus one row per device. With one local device and
            // three found devices, position 0 is a header, 1 the local device, 2 a header and 3 to
            // 5 devices.
            int currentPosition = 0;
            for (DeviceGroup group : groups) {
                if (position == currentPosition) {
                    return 0; // Header
                }
                currentPosition += group.getDevices().size() + 1;
            }
            return 1; // Item
        }

        @Override
        public int getItemCount() {
            // Same layout as above: 1+1 plus 1+3 gives a count of 6.
            int count = 0;
            for (DeviceGroup group : groups) {
                count += group.getDevices().size() + 1; // Header + devices
            }
            return count;
        }

        /**
         * 通知UI刷新设备列表
         */
        public void refresh() {
            // Redraws every row; used after any change to groups or remarks.
            notifyDataSetChanged();
        }

        /**
         * 创建标题/设备元素视图
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 from getItemViewType means a header layout; every other type gets a device
            // row.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_scale_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_scale_device, parent, false);
                return new DeviceViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder type set in onCreateViewHolder decides whether the row is bound as a
            // title or as a device.
            if (holder instanceof HeaderViewHolder) {
                int groupIndex = getGroupIndex(position);
                ((HeaderViewHolder) holder).bindTitle(groups.get(groupIndex).getName());
            } else {
                int groupIndex = getGroupIndex(position);
                int childIndex = getChildIndex(position);
                ((DeviceViewHolder) holder).bindDevice(groups.get(groupIndex).getDevices().get(childIndex));
            }
        }

        public final int getGroupIndex(int position) {
            int currentPosition = 0;
            int groupIndex = 0;
            for (DeviceGroup group : groups) {
                // Finds the first group whose header and devices reach past the position. With the
                // layout above, position 4 fails the first group (4 < 2 is false) and matches the
                // second (4 < 6), giving index 1. Returns -1 past the end.
                if (position < currentPosition + group.getDevices().size() + 1) {
                    return groupIndex;
                }
                currentPosition += group.getDevices().size() + 1;
                groupIndex++;
            }
            return -1;
        }

        public final int getChildIndex(int position) {
            int currentPosition = 0;
            for (DeviceGroup group : groups) {
                if (position < currentPosition + group.getDevices().size() + 1) {
                    // The offset inside the group minus the header row; position 4 gives 4-2-1 =
                    // 1. A header position would give -1, but only device rows use this.
                    return position - currentPosition - 1;
                }
                currentPosition += group.getDevices().size() + 1;
            }
            return -1;
        }

        /**
         * 是否尚未获取该设备的备注
         *
         * @param deviceAddress 设备地址
         */
        public final boolean isRemarkMissing(String deviceAddress) {
            // The match is exact on the string passed in, while stored keys are uppercased.
            return !remarks.containsKey(deviceAddress);
        }

        /**
         * 触发查询新设备的备注设置
         */
        private void fetchRemarks() {
            try {
                ArrayList<DeviceInfo> otherDevices = otherGroup.getDevices();
                if (otherDevices == null) {
                    return;
                }
                // Collects addresses with no remark stored yet, so devices already looked up are
                // not requested again.
                String[] missingAddresses = otherDevices.stream()
                        .map(DeviceInfo::getAddress)
                        .filter(this::isRemarkMissing)
                        .toArray(String[]::new);
                // Returns early only when no devices have been discovered.
                if (otherDevices.isEmpty()) {
                    return;
                }
                // Addresses are joined with commas, for example mac_list=AA,BB for two missing
                // addresses.
                String endPoint = String.format("/api/producer/bluetooth/scale/search?mac_list=%s", String.join(",", missingAddresses));
                ApiClient.get(endPoint, new Callback() {
                    // Network failures are ignored; the rows keep whatever remarks they already
                    // had.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.optJSONObject(i);
                                    // getString throws on a missing field, which stops the loop
                                    // and skips the refresh. Entries already stored stay, and
                                    // existing keys are overwritten.
                                    String mac = item.getString("mac");
                                    String remark = item.getString("remark");
                                    remarks.put(mac.toUpperCase(), remark);
                                }
                                // Posted to the main thread because this callback runs on an
                                // OkHttp thread.
                                runOnUiThread(this::refreshAdapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    private void refreshAdapter() {
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 标题ViewHolder
         **/
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.group_title);
            }

            public void bindTitle(String title) {
                titleView.setText(title);
            }
        }

        /**
         * 设备ViewHolder
         **/
        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            /**
             * device holds the DeviceInfo last bound to this recycled row; the listeners read it
             * when clicked rather than capturing it.
             */
            public RelativeLayout remarkLayout;
            public TextView remarkName;
            public LinearLayout bluetoothLayout;
            public TextView nameView;
            public TextView addressView;
            public Button remarkButton;
            public TextView statusView;
            public DeviceInfo device;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                remarkLayout = itemView.findViewById(R.id.remark_layout);
                remarkName = itemView.findViewById(R.id.remark_name);
                bluetoothLayout = itemView.findViewById(R.id.bluetooth_layout);
                nameView = itemView.findViewById(R.id.bluetooth_name);
                addressView = itemView.findViewById(R.id.address_name);
                remarkButton = itemView.findViewById(R.id.remark_button);
                statusView = itemView.findViewById(R.id.bluetooth_status);
                SentryLogcatAdapter.i(TAG, "init device holder");

                // 设置按钮
                remarkButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        showRemarkDialog(device);
                    }
                });
                // 设置编辑布局点击
                remarkLayout.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        showRemarkDialog(device);
                    }
                });
                // 蓝牙连接布局点击
                bluetoothLayout.setOnClickListener(new ThrottledClickListener() {
                    // Tapping the device area starts the connection instead of opening the remark
                    // dialog.
                    @Override
                    public void onThrottledClick(View v) {
                        connectDevice(device);
                    }
                });
            }

            /**
             * Remark priority is the server remark, then the device alias, and it is blanked when
             * it equals the name. For example, name Scale-01 with no server remark and alias
             * Scale-01 ends up blank, which hides the remark area.
             */
            public void bindDevice(DeviceInfo info) {

                // 获取服务器上的补充备注名
                String remarkName = remarks.getOrDefault(info.getAddress().toUpperCase(), "");

                // 没有服务器备注时使用设备别名
                if (TextUtils.isEmpty(remarkName)) {
                    remarkName = info.getAlias();
                }

                if (remarkName.equals(info.getName())) {
                    remarkName = "";
                }

                if (!TextUtils.isEmpty(info.getName())) {
                    nameView.setText(info.getName());
                } else {
                    nameView.setText("unknown device");
                }

                // 设备状态
                statusView.setVisibility(View.GONE);
                // The connected label shows only on the row that matches the singleton's current
                // device while it is connected, and that device also takes this remark as its
                // alias.
                if (info.isSameDevice(BluetoothScale.getInstance().getDevice())) {
                    statusView.setVisibility(BluetoothScale.getInstance().isConnected() ? View.VISIBLE : View.GONE);
                    BluetoothScale.getInstance().getDevice().setAlias(remarkName);
                }

                // Only known models get the button for setting a remark.
                remarkButton.setVisibility(info.isKnownModel() ? View.VISIBLE : View.GONE);
                remarkLayout.setVisibility(TextUtils.isEmpty(remarkName) ? View.GONE : View.VISIBLE);

                this.remarkName.setText(remarkName);
                addressView.setText(info.getAddress().toUpperCase());

                // Written back so showRemarkDialog prefills and titles itself from the shown
                // remark.
                info.setAlias(remarkName);
                device = info;
            }
        }
    }

    /**
     * 停止设备扫描
     */
    private void stopScan() {
        try {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Setting the field to null makes a later call skip unregisterReceiver, which throws
            // IllegalArgumentException for a receiver that is not registered.
            if (mScanReceiver != null) {
                unregisterReceiver(mScanReceiver);
                mScanReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始扫描蓝牙设备
     */
    private void startScan() {
        if (mBluetoothAdapter == null) {
            return;
        }
        // A discovery already running is left alone and the list is not cleared.
        if (mBluetoothAdapter.isDiscovering()) {
            return;
        }
        if (deviceAdapter != null) {
            // Earlier results are cleared before each discovery, keeping the local device group.
            deviceAdapter.clear();
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * 在连接完成后的处理
     *
     * @param isConnected 是否连接成功
     */
    public final void onConnectResult(Boolean isConnected) {
        SentryLogcatAdapter.i(TAG, "isConnected: " + isConnected);
        // A connection alone is not success: the screen closes 1.5 s after the success message
        // only when the scale reports valid parsed data. Otherwise the user stays here to retry.
        if (isConnected) {
            ProgressDialogHelper.showLoading(BluetoothScanActivity.this, "读取数据中...");
            if (BluetoothScale.getInstance().isParseValid()) {
                ProgressDialogHelper.showMessage(BluetoothScanActivity.this, "读取数据成功", 1500);
                // 关闭当前Activity
                new Handler(Looper.getMainLooper()).postDelayed(BluetoothScanActivity.this::finish, 1500);
            } else {
                ProgressDialogHelper.showMessage(BluetoothScanActivity.this, "读取数据失败，请检查设备后重试", 1500);
            }
        } else {
            ProgressDialogHelper.showMessage(BluetoothScanActivity.this, "连接失败，请重试", 1500);
        }
    }

    /**
     * 连接错误
     *
     * @param err 错误信息
     */
    public final void onConnectError(Throwable err) {
        SentryLogcatAdapter.i(TAG, "连接报错: " + err.toString());
        // Any error in the connect chain shows the same message as a failed connection.
        ProgressDialogHelper.showMessage(BluetoothScanActivity.this, "连接失败，请重试", 1500);
    }

    /**
     * 蓝牙秤Handler监听
     **/
    public static class ActivityHandler extends Handler {
        /**
         * A weak reference, so the scale singleton holding this handler does not keep the activity
         * alive.
         */
        public WeakReference activityRef;

        public ActivityHandler(BluetoothScanActivity activity) {
            activityRef = new WeakReference<BluetoothScanActivity>(activity);
        }

        public final void refreshList() {
            SentryLogcatAdapter.i(TAG, "disconnect on message");
            // Runs on the UI thread and redraws rows, so connection status labels are updated.
            BluetoothScanActivity activity = (BluetoothScanActivity) activityRef.get();
            activity.deviceAdapter.refresh();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // 收到这些消息时在UI线程刷新设备列表
            if (what == 16537 || what == 20633 || what == 12441 || what == 24729) {
                ((BluetoothScanActivity) activityRef.get()).runOnUiThread(this::refreshList);
            }
        }
    }
}
