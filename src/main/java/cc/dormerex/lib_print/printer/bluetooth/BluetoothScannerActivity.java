/*
 * Lists nearby Bluetooth devices found by discovery, lets the user pick one, test-connects to it
 * as a printer and returns its details to the calling activity. The EXTRAS_DEVICE intent extra
 * selects a BLE or a classic connection, and in BLE mode imaging-class devices are hidden from the
 * list. Tapping a row leads through onDeviceChosen to connectPrinter; a failed classic connect to
 * an unbonded device waits for system pairing through BluetoothHelper and then retries once.
 * MessageHandler runs the UI steps on the main thread: the progress dialog, the failure toast and
 * the result intent that finishes the activity. DeviceAdapter sorts found devices with likely
 * printers first and, once finds stop arriving for 500 ms, asks a server API for remarks keyed by
 * MAC to show beside the names.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import dialog.ProgressDialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_print.R;
import cc.dormerex.lib_webview.JsonParams;

import api.ApiClient;

import config.PrinterConfig;

import io.sentry.android.core.SentryLogcatAdapter;

import protocol.ConnectionType;
import common.PrintLanguage;
import common.PrinterCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import printer2.PrinterManager2;

import app.tracking.BleMacStore;
import app.tracking.RpUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Suppresses the lint warning for Bluetooth permission checks, which this class does not make
 * itself.
 */
@SuppressLint("MissingPermission")
public class BluetoothScannerActivity extends AppCompatActivity {

    public BluetoothAdapter bluetoothAdapter;
    public DeviceAdapter adapter;
    /**
     * Receives ACTION_FOUND broadcasts during discovery; addDevice then drops unnamed, duplicate
     * and, in BLE mode, imaging devices. releaseScan sets this field to null, so the receiver is
     * unregistered at most once.
     */
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    adapter.addDevice(device);
                }
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run there; the Timer and network callbacks rely on this to update views.
     */
    public final MessageHandler handler = new MessageHandler(this);
    /**
     * Matched with find, so any case-insensitive substring counts: "GP-58" matches, and so does
     * "Sharp TV", because it contains "rp".
     */
    public static final Pattern DEVICE_NAME_PATTERN = Pattern.compile("(printer|rp|pos|gp-|xp-|hm-|fk-|btp-|zkcs_)", Pattern.CASE_INSENSITIVE);

    /**
     * Message codes: 0 shows msg.obj as a toast, 1 turns the connected printer's JsonParams into a
     * RESULT_OK intent and finishes, 3 shows the progress dialog with msg.obj as its text, and 4
     * dismisses it. Any other code is ignored. The activity is held weakly, so delayed messages
     * still queued do not keep it alive.
     */
    public static class MessageHandler extends Handler{
        public WeakReference activityRef;
        public MessageHandler(BluetoothScannerActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    ((BluetoothScannerActivity)activityRef.get()).showToast((String)msg.obj);
                    break;
                case 1:
                    // These extra keys are what the calling activity reads back; "command" holds
                    // the ordinal of the printer's PrintLanguage.
                    JsonParams jsonParams = (JsonParams) msg.obj;
                    Intent data = new Intent();
                    data.putExtra("EXTRAS_DEVICE_NAME", jsonParams.getString("name"));
                    data.putExtra("EXTRAS_DEVICE_REMARK", jsonParams.getString("remark"));
                    data.putExtra("EXTRAS_DEVICE_MAC", jsonParams.getString("address"));
                    data.putExtra("EXTRAS_DEVICE_MODEL", jsonParams.getString("model"));
                    data.putExtra("EXTRAS_DEVICE_COMMAND", jsonParams.getInteger("command"));
                    ((BluetoothScannerActivity)activityRef.get()).setResult(Activity.RESULT_OK, data);
                    ((BluetoothScannerActivity)activityRef.get()).finish();
                    break;
                case 3:
                    ProgressDialogHelper.show((Activity) activityRef.get(), (String)msg.obj);
                    break;
                case 4:
                    ProgressDialogHelper.dismiss();
                    break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scanner);
        setTitle(R.string.title_bluetooth_printer);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setupScanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any dialog left by a pending connect and stops discovery, so the scan receiver is
        // not left registered.
        ProgressDialogHelper.dismiss();
        releaseScan();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, not only the home button.
        return true;
    }

    private void startScan() {
        // Returns early while discovery is already running, so the list is not cleared in the
        // middle of a scan.
        if (bluetoothAdapter == null || bluetoothAdapter.isDiscovering()) {
            return;
        }
        if (adapter != null) adapter.clear();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Cancels discovery, then unregisters the scan receiver only on the first call; later calls
     * just cancel discovery. It runs both after a device is chosen and on destroy, and exceptions
     * are swallowed.
     */
    public final void releaseScan() {
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (scanReceiver != null) {
                unregisterReceiver(scanReceiver);
                scanReceiver = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reached only from a failed connect. A failed classic connect to an unbonded device pairs
     * once, then reconnects with isRetry true. Any further failure, or a BLE failure, goes
     * straight to showConnectFailed.
     */
    public final void connectWithPairing(BluetoothDevice device, String remarks, ConnectionType connectionType, boolean isRetry) {
        try {
            // Closes any half-open connection left by the failed attempt before pairing or
            // reporting the failure.
            PrinterManager2.getInstance().disconnect();
        } catch (Exception ignored) {
        }
        if (!needsPairing(device, connectionType, isRetry)) {
            showConnectFailed();
            return;
        }

        String deviceName = TextUtils.isEmpty(device.getName()) ? "unknown device" : device.getName();
        // The dialog asks the user to finish system pairing; the wait below lasts up to 60
        // seconds.
        handler.sendMessage(handler.obtainMessage(3, "请完成系统蓝牙配对"));
        // The callback arrives on the main looper, possibly after the user has left, which is why
        // onPairingResult checks the activity first.
        BluetoothHelper.waitForBond(this, device, 60_000L, success ->
                onPairingResult(deviceName, device, remarks, connectionType, success));
    }

    public final void onPairingResult(String deviceName,
                                 BluetoothDevice device,
                                 String remarks,
                                 ConnectionType connectionType,
                                 boolean success) {
        // When the pairing wait outlives the activity, only the dialog is dismissed and no
        // reconnect is started.
        if (isActivityGone()) {
            ProgressDialogHelper.dismiss();
            return;
        }

        if (!success) {
            showConnectFailed();
            return;
        }

        handler.sendMessage(handler.obtainMessage(3, "正在重新连接 " + deviceName));
        // Passing isRetry as true makes needsPairing false, so if this connect fails too it goes
        // straight to showConnectFailed.
        connectPrinter(device, remarks, connectionType, true);
    }

    public final boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    public final void connectOnce(BluetoothDevice device, String remarks, ConnectionType connectionType) {
        connectPrinter(device, remarks, connectionType, false);
    }

    /**
     * Only a first classic attempt pairs: BLUETOOTH, not a retry and not bonded gives true, while
     * BLE_BLUETOOTH or any retry gives false.
     */
    public final boolean needsPairing(BluetoothDevice device, ConnectionType connectionType, boolean isRetry) {
        return connectionType == ConnectionType.BLUETOOTH && !isRetry && !BluetoothHelper.isBonded(device);
    }

    public final void setupScanner() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            else registerReceiver(scanReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A BLE request also makes addDevice skip imaging-class devices.
        adapter = new DeviceAdapter("EXTRAS_DEVICE_LOWER".equals(getIntent().getStringExtra("EXTRAS_DEVICE")));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // A null default adapter means the phone has no Bluetooth hardware.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showToast(getString(R.string.ble_not_supported));
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showToast("未开启蓝牙功能");
            finish();
        }
        startScan();
    }

    public final void connectPrinter(BluetoothDevice device, String remark, ConnectionType connectionType, boolean isRetry) {
        String deviceName = TextUtils.isEmpty(device.getName()) ? "unknown device" : device.getName();
        // The outcome comes back through the PrinterCallback below; success and failure both reach
        // the UI through the main handler.
        handler.sendMessage(handler.obtainMessage(3, "正在连接 " + deviceName));
        PrinterConfig.PrinterBuilder builder = new PrinterConfig.PrinterBuilder()
                .setContext(this)
                .setConnectionType(connectionType)
                .setAddress(device.getAddress())
                .setCallback(new PrinterCallback() {

                    @Override
                    public void onConnectFailed() {
                        // Posting moves pairing and dialog work onto the main thread; passing
                        // isRetry along ends the chain after one pairing.
                        handler.post(() -> retryConnect(device, remark, connectionType, isRetry));
                    }

                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onDataReceived(byte[] bytes) {

                    }

                    @Override
                    public void onConnected(PrinterConfig connectedPrinter) {
                        // The dialog is dismissed at 1000 ms and the result is sent at 1200 ms, so
                        // the dialog is gone before the activity finishes.
                        handler.sendEmptyMessageDelayed(4, 1000L);
                        // 在跳转前保存锁定的地址
                        BleMacStore.setBleMac(BluetoothScannerActivity.this, connectedPrinter.getAddress());
                        String model = "";
                        try {
                            // The model text is read over the open connection before it is closed;
                            // if the read fails the model stays empty.
                            model = PrinterManager2.getInstance().readText();
                        } catch (Exception ignored) {
                        }
                        JsonParams params = new JsonParams();
                        params.putString("address",connectedPrinter.getAddress());
                        params.putString("name",connectedPrinter.getName());
                        params.putString("remark",remark);
                        params.putString("model", model);
                        params.put("command", connectedPrinter.getLanguage().ordinal());
                        handler.sendMessageDelayed(handler.obtainMessage(1, params), 1200L);
                        // This connection is only a test and is closed right away; the caller gets
                        // the address and language so it can connect again later.
                        PrinterManager2.getInstance().disconnect();
                    }

                    @Override
                    public void onConnecting() {
                    }

                    @Override
                    public void onLanguageDetecting() {
                        SentryLogcatAdapter.i("BluetoothScanner", "查询指令中");
                    }
                });

        // Names that RpUtils recognises get ESC as a fixed print language.
        if (RpUtils.isRpPrefix(deviceName)) {
            builder.setPrintLanguage(PrintLanguage.ESC);
        }
        PrinterConfig printer = builder.build();

        PrinterManager2.getInstance().connect(printer);
    }

    public final void showToast(String message) {
        // Skipped once the activity is finishing, for example when the delayed failure toast fires
        // after the user has left.
        if (!isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showConnectFailed() {
        // Same order as on success: the dialog is dismissed at 1000 ms, then the failure toast
        // appears at 1200 ms.
        handler.sendEmptyMessageDelayed(4, 1000L);
        handler.sendMessageDelayed(handler.obtainMessage(0, "连接失败，请重启打印机"), 1200L);
    }

    private void retryConnect(BluetoothDevice device, String remark, ConnectionType connectionType, boolean isRetry) {
        connectWithPairing(device, remark, connectionType, isRetry);
    }

    public final void onDeviceChosen(BluetoothDevice device, String remark) {
        if (device == null) return;
        // "EXTRAS_DEVICE_LOWER" connects over BLE and "EXTRAS_DEVICE_CLASSIC" over classic; any
        // other value only shows a toast.
        String extraKey = getIntent().getStringExtra("EXTRAS_DEVICE");
        if ("EXTRAS_DEVICE_LOWER".equals(extraKey)) {
            connectOnce(device, remark, ConnectionType.BLE_BLUETOOTH);
        } else if ("EXTRAS_DEVICE_CLASSIC".equals(extraKey)) {
            connectOnce(device, remark, ConnectionType.BLUETOOTH);
        } else {
            showToast("请传入蓝牙打印机类型");
        }
        // Scanning stops after every choice, even when the type extra is missing and nothing
        // connects.
        releaseScan();
    }

    /**
     * Holds the found devices, the remarks fetched from the server and the timer that delays the
     * lookup.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        public ArrayList<BluetoothDevice> devices = new ArrayList<>();
        /**
         * Keys are upper-cased MACs from the server response and values are remark strings; the
         * map is written on the network callback thread and read on the main thread.
         */
        public Map remarks = new HashMap();
        public Timer scanTimer;

        public final Boolean bleOnly;

        public DeviceAdapter(Boolean bleOnly) {
            this.bleOnly = bleOnly;
        }

        public void clear() {
            devices.clear();
            notifyDataSetChanged();
        }

        public void addDevice(BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) return;
            if (devices.contains(device)) return;
            if (bleOnly && isImagingDevice(device)) return;

            devices.add(device);
            // Re-sorting after each add keeps higher-ranked devices at the top; ArrayList.sort is
            // stable, so equal ranks stay in the order they were found.
            devices.sort(this::compareRank);
            notifyDataSetChanged();

            // Each new device cancels and reschedules the lookup, so a burst of finds causes one
            // request: finds at 0, 200 and 400 ms lead to a single fetch at 900 ms.
            if (scanTimer != null) {
                scanTimer.cancel();
            }

            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread.
                    fetchRemarks();
                }
            }, 500);
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder viewHolder, int i) {
            viewHolder.bind(devices.get(i));
        }

        @Override
        public int getItemCount() {
            return devices == null ? 0 : devices.size();
        }

        public final void fetchRemarks(){
            try {
                if (devices==null){
                    return;
                }
                // Only addresses not already in remarks are sent, joined with commas into the
                // mac_list query parameter.
                String[] macArr = devices.stream().map(BluetoothDevice::getAddress).filter(this::notInRemarks).toArray(String[]::new);
                if (devices.isEmpty()){
                    return;
                }
                // The response's "data" array gives, per entry, other_info.mac upper-cased as the
                // key and "remark" as the value; request failures are ignored and rows keep
                // showing names only.
                ApiClient.get(String.format("/api/producer/local/printer/search?mac_list=%s", String.join(",", macArr)), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call apiCall, @NonNull IOException e) {
                    }

                    @Override
                    public void onResponse(@NonNull Call apiCall, @NonNull Response httpResponse) {
                        if (httpResponse.body() != null) {
                            try {
                                JSONArray data = new JSONObject(httpResponse.body().string()).getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject printerInfo = data.optJSONObject(i);
                                    if (printerInfo.optJSONObject("other_info") != null) {
                                        JSONObject other_info = printerInfo.optJSONObject("other_info");
                                        Objects.requireNonNull(other_info);
                                        String mac = other_info.getString("mac");
                                        if (!TextUtils.isEmpty(mac)) {
                                            remarks.put(mac.toUpperCase(), printerInfo.getString("remark"));
                                        }
                                    }
                                }
                                // The refresh is posted to the main handler because onResponse
                                // runs on a background thread.
                                handler.post(this::refresh);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    private void refresh(){
                        DeviceAdapter.this.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rank 2 is for imaging-class devices or names matching DEVICE_NAME_PATTERN, 1 for any
         * other named device and 0 for unnamed ones.
         */
        public final int rankOf(BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) return 0;
            // matchesPrinterName already excludes imaging devices, so the two checks cover
            // different devices.
            if (isImagingDevice(device) || matchesPrinterName(device)) return 2;
            return 1;
        }

        public final boolean matchesPrinterName(BluetoothDevice device) {
            String name = device.getName();
            return !TextUtils.isEmpty(name)
                    && !isImagingDevice(device)
                    && DEVICE_NAME_PATTERN.matcher(name).find();
        }

        public final boolean isImagingDevice(BluetoothDevice device) {
            // IMAGING is the Bluetooth major device class that covers printers along with other
            // imaging devices.
            return device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        }

        public final int compareRank(BluetoothDevice first, BluetoothDevice second) {
            int firstRank = rankOf(first);
            int secondRank = rankOf(second);
            // The arguments are swapped to sort in descending order: ranks 2 and 1 give compare(1,
            // 2) = -1, so the rank-2 device comes first.
            return Integer.compare(secondRank, firstRank);
        }

        public final boolean notInRemarks(String address) {
            // Looks up the address exactly as the device reports it against the keys as stored.
            return !remarks.containsKey(address);
        }


        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            public BluetoothDevice device;
            public TextView nameView;
            public TextView macView;
            public ImageView typeIcon;

            public DeviceViewHolder(@NonNull View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.textViewName);
                macView = itemView.findViewById(R.id.textViewMac);
                typeIcon = itemView.findViewById(R.id.deviceType);
                // A click uses the device last bound to this holder, since holders are recycled.
                itemView.setOnClickListener(this::onItemClick);
            }

            public final String remarkOf() {
                // Returns an empty string when no remark is known for the address.
                return (String) DeviceAdapter.this.remarks.getOrDefault(device.getAddress(), "");
            }

            public final void onItemClick(View view) {
                onDeviceChosen(device, remarkOf());
            }

            public void bind(BluetoothDevice device) {
                this.device = device;

                String remark = remarkOf();

                // A remark equal to the name is dropped so the row does not read "X（X）"; otherwise
                // it appears in full-width parentheses after the name.
                if (remark.equals(device.getName())){
                    remark = "";
                }

                if (!TextUtils.isEmpty(device.getName())) {
                    nameView.setText(TextUtils.isEmpty(remark)?device.getName():String.format("%s（%s）", device.getName(), remark));
                    // Icon choice follows the same order as rankOf: imaging devices first, then
                    // devices whose names match the pattern, then everything else.
                    if (isImagingOf(DeviceAdapter.this, device)) {
                        typeIcon.setImageResource(R.mipmap.icon_printer_printer);
                    } else if (matchesNameOf(DeviceAdapter.this, device)) {
                        typeIcon.setImageResource(R.mipmap.icon_printer_printer2);
                    } else {
                        typeIcon.setImageResource(R.mipmap.icon_printer_bluetooth);
                    }
                } else {
                    nameView.setText("unknown device");
                    typeIcon.setImageResource(R.mipmap.icon_printer_bluetooth);
                }
                macView.setText(device.getAddress());
            }
        }
    }

    /**
     * Static helpers used by bind that forward to the adapter's own checks.
     */
    private static boolean matchesNameOf(DeviceAdapter adapter, BluetoothDevice device) {
        return adapter.matchesPrinterName(device);
    }

    private static boolean isImagingOf(DeviceAdapter adapter, BluetoothDevice device) {
        return adapter.isImagingDevice(device);
    }

}
