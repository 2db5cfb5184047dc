/*
 * Drives the built-in scale from the app side on top of ZqebConnectionManager. A main-looper
 * Handler, registered at construction and removed in detach, turns each polled record into a
 * WeightManager.updateWeight call. Connecting goes through onMessage, which resolves the port,
 * starts the connection and checks the result a second later. getDevices opens ZqebBalanceActivity
 * to pick a port, and formatStatus can trigger a limited auto-reconnect from the last saved port.
 */
package zqeb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;

import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.lib_weight.core.zq.ZqebBalanceActivity;

import device.ActivityHelper;
import device.DeviceController;

import java.util.HashMap;
import java.util.Map;

import scale.WeightRecord;

import store.DeviceTracker;

import utils.ToastUtil;

/**
 * Controller for the built-in scale, reporting connection progress through notifyStatusAll: 1 with
 * "connecting", 2 with "connected", 0 with "disconnected".
 */
public class ZqebConnector extends DeviceController {

    private Handler mainHandler;
    /**
     * Counts autoConnect attempts for this instance. With the > 2 check, attempts run at counts 0,
     * 1 and 2, so at most three happen, and the count is never reset here.
     */
    private int retryCount = 0;

    public ZqebConnector(ActivityHelper owner) {
        super(owner);
        mainHandler = new Handler(host.getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                WeightManager w = WeightManager.getInstance();
                // Only 8201 messages carry a record; the update is tagged with host.describe().
                if (msg.what == 8201) {
                    WeightRecord record = (WeightRecord) msg.obj;
                    if (record != null) {
                        w.updateWeight(host.describe(), record);
                    }
                }
            }
        };
        ZqebConnectionManager.getInstance().addListener(mainHandler);
    }


    private void autoConnect() {
        if (retryCount > 2)
            return;

        if (isConnected())
            return;
        retryCount++;
        WeightManager.getInstance();
        String port = DeviceTracker.getLastPort();
        // With no saved port, the user is told to connect from the settings instead; otherwise
        // onMessage("") falls back to the saved port.
        if (port == null || TextUtils.isEmpty(port)) {
            runOnMain(this::showConnectTip);
        } else {
            onMessage("");
        }
    }

    private void runOnMain(Runnable runnable) {
        Handler handler = new Handler(host.getContext().getMainLooper());
        handler.post(runnable);
    }
    @Override
    public void detach() {
        super.detach();
        ZqebConnectionManager.getInstance().removeListener(mainHandler);
    }

    @Override
    public void onMessage(String port) {
        // A null or empty port means the last saved port is reused; a given port is saved before
        // connecting.
        if (port == null || TextUtils.isEmpty(port)) {
            port = DeviceTracker.getLastPort();
        } else {
            DeviceTracker.saveLastPort(port);
        }
        WeightManager weightManager = WeightManager.getInstance();
        Map<String,Object> data = new HashMap<>();
        data.put("status","connecting");
        data.put("type","zqeb");
        weightManager.notifyStatusAll(1,data);
        // tryConnect opens the port on this thread before returning; the status 2 or 0 report
        // comes from checkConnected 1000 ms later, on the main looper.
        ZqebConnectionManager.getInstance().tryConnect(port);
        String finalPort = port;
        Handler handler = new Handler(host.getContext().getMainLooper());
        handler.postDelayed(()->{
            checkConnected(finalPort, weightManager);
        }, 1000);
    }



    @Override
    public void onDestroy() {
        // Closes the link for every user of the shared manager, not only for this controller.
        ZqebConnectionManager.getInstance().disconnect();
        WeightManager weightManager = WeightManager.getInstance();
        Map<String,Object> data = new HashMap<>();
        data.put("status","disconnected");
        data.put("type","zqeb");
        data.put("reason","manual_disconnect");
        weightManager.notifyStatusAll(0,data);
    }

    @Override
    public WeightRecord getState() {
        return ZqebConnectionManager.getInstance().getConnectionInfo();
    }

    @Override
    public boolean isConnected() {
        return ZqebConnectionManager.getInstance().isConnected();
    }

    @Override
    public Observable<HashMap> getDevices() {
        Intent i = new Intent(host.getContext(), ZqebBalanceActivity.class);
        // Nothing starts until subscription; the picker's result arrives through onActivityResult,
        // which emits one map and completes.
        return Observable.create(emitter -> launchBalance(i, emitter));
    }

    @Override
    public String formatStatus(Boolean autoSearch) {
        // The connected display value is the record's gross value. When not connected and
        // autoSearch is true, one autoConnect attempt is made and "" is returned.
        if (isConnected())
            return getState().grossValue;
        else {
            if (autoSearch) {
                autoConnect();
            }
            return "";
        }
    }

    private void showConnectTip() {
        ToastUtil.showInfo(host.getContext(), "请在开票设置中连接一体秤！");
    }

    private void checkConnected(String port, WeightManager weightManager) {
        if (isConnected()) {
            Map<String,Object> data = new HashMap<>();
            data.put("status","connected");
            data.put("type","zqeb");
            data.put("port",port);
            weightManager.notifyStatusAll(2,data);
            ToastUtil.showSuccess(host.getContext(), "一体秤连接成功");
        } else {
            Map<String,Object> data = new HashMap<>();
            data.put("status","disconnected");
            data.put("type","zqeb");
            data.put("reason","connect_failed");
            weightManager.notifyStatusAll(0,data);
        }
    }
    private void showFailToast() {
        Toast.makeText(host.getContext(), "一体秤连接失败！", Toast.LENGTH_SHORT).show();
    }

    private void onActivityResult(ObservableEmitter e, ActivityResult result) {
        // A cancelled picker or missing data emits nothing and never completes the Observable.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String port = result.getData().getStringExtra("EXTRAS_ZQ_PORT");
            onMessage(port);
            Map<String,Object> map = new HashMap<>();
            // The check runs right after onMessage, whose tryConnect has already finished; a
            // failure map carries only the status.
            if (isConnected()) {
                map.put("port",port);
                map.put("type","zqeb");
                map.put("status","connected");
            } else {
                runOnMain(this::showFailToast);
                map.put("status","disconnected");
            }
            e.onNext(map);
            e.onComplete();
            DeviceTracker.saveLastPort(port);
        }
    }

    private void launchBalance(Intent intent, ObservableEmitter e) {
        host.getHelper().launchForResult(intent, result -> onActivityResult(e, result));
    }



}
