/*
 * Sets up a wireless printer's WiFi. The user first joins the printer's hotspot, then picks a 2.4
 * GHz network from a scan list and enters its password, which is sent to the printer over TCP.
 * onCreate shows connection instructions, builds the list and starts a scan once location
 * permission is granted. A broadcast receiver delivers the scan results into the adapter. Tapping
 * a network opens a password dialog, and confirming runs setupPrinter on an IO thread, which
 * toasts the outcome and closes the screen on success.
 */
package cc.dormerex.secretary.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dormerex.secretary.R;

import com.lvrenyang.io.Setting;
import com.lvrenyang.io.base.TCPIO;
import com.orhanobut.logger.Logger;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class WirelessPrinterSettingsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    private SsidAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_printer_settings);

        setTitle("无线打印机 WIFI 设置");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));

        // Shown without blocking the rest of setup. The positive button opens the system WiFi
        // settings to join the printer hotspot; the negative one only dismisses.
        new AlertDialog.Builder(this)
                .setTitle("设置无线打印机 WIFI 需先连接打印机热点")
                .setMessage("\n    连接方法：将打印纸取出后重新开机，稍候 10 秒点击“去连接”，连接“AP_”开头的无线网络，密码为 12345678。\n\n" +
                        "    听到打印机播报“打印机开机成功”提示语后请返回开票助手继续进行设置。")
                .setPositiveButton("去连接", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                })
                .setNegativeButton("已经连接了", null)
                .show();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SsidAdapter();
        recyclerView.setAdapter(adapter);

        // Android requires location permission before returning WiFi scan results. A denial is
        // filtered out, so no scan starts and the list stays empty.
        new RxPermissions(this).request(Manifest.permission.ACCESS_COARSE_LOCATION)
                .filter(granted -> granted)
                .subscribe(granted -> {
                    scanSsid();
                });
    }

    /**
     * Assigned in onCreate before any scan; both scanSsid and the receiver depend on it.
     */
    private WifiManager wifiManager;
    /**
     * Ensures the receiver is registered at most once and that onDestroy unregisters only what was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Turns WiFi on if needed and starts a scan. Results reach the list only through the
     * SCAN_RESULTS_AVAILABLE broadcast registered here.
     */
    private void scanSsid() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();

        if (!receiverRegistered) {
            registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            receiverRegistered = true;
        }
    }

    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the whole adapter list with the SSIDs of 2.4 GHz results. Duplicate SSIDs
            // from several access points stay as separate rows.
            Observable.fromIterable(wifiManager.getScanResults())
                    .filter(this::is24GHz)
                    .map(scanResult -> scanResult.SSID)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ssids -> {
                        adapter.ssids = ssids;
                        adapter.notifyDataSetChanged();
                    }, e -> Logger.e(e, "error"));
        }

        private boolean is24GHz(ScanResult scanResult) {
            // ScanResult.frequency is in MHz, so the open range keeps 2.4 GHz channels. Example:
            // 2412 passes and 5180 does not.
            return scanResult.frequency > 2400 && scanResult.frequency < 2500;
        }
    };

    private void setupPrinter(String ssid, String password) {
        // The socket work runs off the main thread. The Setting is bound to the TCPIO before Open,
        // so its command goes through that connection.
        Schedulers.io().scheduleDirect(() -> {
            TCPIO tcpio = new TCPIO();
            Setting setting = new Setting();
            setting.Set(tcpio);
            // If the connection does not open, result stays false, nothing is sent and the failure
            // toast is shown.
            boolean opened = tcpio.Open("192.168.72.1", 9100, 4000, this);
            boolean result = false;
            if (opened) {
                result = setting.Setting_Wifi_SsidAndPassword(ssid, password);
                tcpio.Close();
            }
            // Copied to a final local so the UI-thread lambda can capture it.
            final boolean r = result;
            runOnUiThread(() -> mlxy.utils.T.showLong(this, r ? "打印机 WIFI 设置成功，请装回打印纸" : "打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络"));
            if (result) {
                finish();
            }
        });
    }

    /**
     * Inflates a row without attaching it to the parent, as RecyclerView requires.
     */
    private static View inflateView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ssid, parent, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that was never registered throws, hence the flag check.
        if (receiverRegistered) {
            unregisterReceiver(scanResultReceiver);
            receiverRegistered = false;
        }
    }

    class SsidAdapter extends RecyclerView.Adapter<SsidAdapter.Holder> {

        /**
         * Replaced wholesale by the scan receiver; getItemCount treats null as empty.
         */
        List<String> ssids = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bindItem();
        }

        @Override
        public int getItemCount() {
            return ssids == null ? 0 : ssids.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            /**
             * A field initializer runs after super() has set itemView, so the lookup finds the
             * inflated row.
             */
            TextView textView = itemView.findViewById(R.id.textView);

            Holder(ViewGroup parent, int viewType) {
                super(inflateView(parent, viewType));

                // The SSID is looked up by adapter position at click time, so it follows the
                // current list.
                itemView.setOnClickListener(v -> {
                    showSettingsDialog(ssids.get(getAdapterPosition()));
                });
            }

            void bindItem() {
                String ssid = ssids.get(getAdapterPosition());
                textView.setText(ssid);
            }

            /**
             * Confirming passes the SSID and the typed password, possibly empty, to setupPrinter.
             * The dialog has no cancel button.
             */
            void showSettingsDialog(String ssid) {
                View view = getLayoutInflater().inflate(R.layout.dialog_printer_settings, null);
                TextInputEditText editText = view.findViewById(R.id.editTextPassword);
                new AlertDialog.Builder(WirelessPrinterSettingsActivity.this)
                        .setTitle(String.format("请确认 [%s] 的密码", ssid))
                        .setView(view)
                        .setPositiveButton("确认", (dialog, which) -> {
                            String password = editText.getText().toString();
                            setupPrinter(ssid, password);
                        })
                        .show();
            }
        }
    }
}
