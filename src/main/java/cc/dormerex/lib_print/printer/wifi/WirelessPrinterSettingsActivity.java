/*
 * Lists nearby 2.4 GHz Wi-Fi networks and sends the one the user picks, with a typed password, to
 * a printer so it can join that network. onCreate sets up the list and calls startWifiScan, which
 * starts a scan and registers scanReceiver once. When results arrive, the receiver filters them
 * and hands the names to WifiListAdapter. Tapping a row opens a password dialog, and startConfig
 * then runs sendWifiConfig on a pool thread. That method connects to the printer's setup address,
 * sends the credentials and reports the outcome on the UI thread.
 */
package cc.dormerex.lib_print.printer.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_print.R;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import connection.PrinterConnection;

import ui.SystemBarsUtil;

import util.PrefsUtil;

import threadpool.ThreadPoolManager;

import wificonfig.WifiConfigurator;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

public class WirelessPrinterSettingsActivity extends AppCompatActivity {

    public WifiManager wifiManager;
    public RecyclerView recyclerView;
    public WifiListAdapter adapter;
    /**
     * Set after scanReceiver is registered and cleared when it is unregistered, so startWifiScan
     * registers at most once and onDestroy unregisters only what was registered.
     */
    public boolean receiverRegistered = false;
    /** The printer's setup address (host:port) when it is not the code's: a run or test may set it. */
    public static final String HOTSPOT = "printer_hotspot";

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, WirelessPrinterSettingsActivity.class);
        activity.startActivity(intent);
    }

    public static View createItemView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ssid, parent, false);
    }

    /**
     * Created during field initialisation, before onCreate has assigned wifiManager or adapter; it
     * only reads them when a broadcast arrives, after registration in startWifiScan.
     */
    public BroadcastReceiver scanReceiver = new ScanResultReceiver(this);

    public class ScanResultReceiver extends BroadcastReceiver {

        private final WirelessPrinterSettingsActivity activity;

        public ScanResultReceiver(WirelessPrinterSettingsActivity activity){
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Reads the latest scan results, keeps 2.4 GHz entries, maps each to its SSID and
            // collects them into one list. The list is delivered on the main thread because the
            // adapter redraws views. An error is discarded, so the list keeps what it last showed.
            Observable
                    .fromIterable(wifiManager.getScanResults())
                    .filter(item -> isPrinterNetwork(item))
                    .map(item -> item.SSID)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> updateScanList(items), error -> ignoreError(error));
        }

        // 仅保留 2.4GHz 频段的网络
        private boolean isPrinterNetwork(ScanResult result){
            int frequency = result.frequency;
            // Both bounds are exclusive and in MHz: channel 1 at 2412 and channel 14 at 2484 pass,
            // while 5180 (5 GHz) is dropped.
            return frequency > 2400 && frequency < 2500;
        }

        private void updateScanList(List<String> items){
            activity.adapter.setItems(items);
        }

        private void ignoreError(Throwable e) {

        }
    }

    @SuppressLint("MissingPermission")
    public final void startWifiScan() {
        // 确保WiFi已打开
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // 启动WiFi扫描
        try {
            wifiManager.startScan();
            // Repeated calls still start a new scan but reuse the existing registration.
            if (!receiverRegistered) {
                // On API 33 and above the overload that takes an export flag is used; older levels
                // use the plain overload.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
                receiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_printer_settings);
        setTitle("无线打印机 WIFI 设置");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SystemBarsUtil.getInstance().setDecorFitsSystemWindows(getWindow(),false);
        // 获取WifiManager
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // 初始化RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        // A vertical, non-reversed list with one SSID per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new WifiListAdapter();
        recyclerView.setAdapter(adapter);
        startWifiScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (this.receiverRegistered) {
                unregisterReceiver(scanReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showConfigResult(boolean success) {
        Toast.makeText(this, success ? "打印机 WIFI 设置成功，请装回打印纸" : "打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络", Toast.LENGTH_SHORT).show();
    }

    public class WifiListAdapter extends RecyclerView.Adapter {

        public List<String> items = new ArrayList<>();

        /**
         * Copies the input and drops null or empty names, keeping order and duplicates. The whole
         * list is replaced and every row redrawn, so each scan result fully supersedes the
         * previous one.
         */
        public void setItems (List<String> items) {
            List<String> list = new ArrayList<>();
            for (String item : items) {
                if (item != null && !item.isEmpty()) {
                    list.add(item);
                }
            }
            this.items = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SsidViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WirelessPrinterSettingsActivity.WifiListAdapter.SsidViewHolder(parent, viewType);
        }

        public void bindItem(WirelessPrinterSettingsActivity.WifiListAdapter.SsidViewHolder holder, int position) {
            holder.setSsid(items.get(position));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((SsidViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Guards the count against a null list and returns 0 for it.
            return items == null ? 0 : items.size();
        }

        public class SsidViewHolder extends RecyclerView.ViewHolder {

            public TextView ssidText;
            /**
             * Kept so the click handler reads the SSID this holder shows now, even after it has
             * been recycled for another row.
             */
            public String ssid;

            public SsidViewHolder(@NonNull ViewGroup parent, int viewType) {
                super(createItemView(parent, viewType));
                ssidText = itemView.findViewById(R.id.textView);
                itemView.setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view){
                showPasswordDialog();
            }

            public void setSsid(String ssid) {
                this.ssid = ssid;
                ssidText.setText(ssid);
            }

            /**
             * The dialog has only a confirm button; dismissing it starts nothing.
             */
            public void showPasswordDialog() {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_printer_settings, null);
                TextInputEditText passwordEditText = dialogView.findViewById(R.id.editTextPassword);
                new AlertDialog.Builder(WirelessPrinterSettingsActivity.this)
                        .setTitle( String.format("请确认 [%s] 的密码", ssid))
                        .setView(dialogView)
                        .setPositiveButton("确认", (dialog, which) -> {
                            // The text is passed on exactly as typed, including an empty string.
                            String password = passwordEditText.getText().toString();
                            startConfig(ssid, password);
                        }).show();
            }
        }
    }

    /**
     * Blocks on network I/O, so it must run off the UI thread; startConfig arranges that.
     */
    public final void sendWifiConfig(String ssid, String password) {
        boolean success;
        PrinterConnection conn = new PrinterConnection();
        WifiConfigurator configurator = new WifiConfigurator();
        configurator.setConnection(conn);
        // Reads a host:port setting stored under HOTSPOT, with a built-in default; a value such as
        // host:9100 splits into the host and the port string 9100.
        String[] hotspot = PrefsUtil.get(this, HOTSPOT, "192.168.72.1:9100").split(":");
        // Passes 4000 as the connect timeout. Configuration is attempted only after a successful
        // connect, and the connection is closed right after configure returns.
        if(conn.connect(hotspot[0], Integer.parseInt(hotspot[1]), 4000, this)){
            success = configurator.configure(ssid, password);
            conn.disconnect();
        } else {
            success = false;
        }
        // The toast is posted to the UI thread because this runs on a pool thread; on success the
        // screen also closes.
        runOnUiThread(() -> showConfigResult(success));
        if(success)
            finish();
    }

    public final void startConfig(String ssid, String password) {
        // Uses the shared pool so that a slow printer never blocks the UI.
        ThreadPoolManager.getInstance().execute(() -> {
            sendWifiConfig(ssid, password);
        });
    }

}
