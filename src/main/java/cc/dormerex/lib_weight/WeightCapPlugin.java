/*
 * Exposes scale operations to web code as the "Weight" plugin: connect, disconnect, read the
 * weight, check the connection and scan. On load it binds the host activity to WeightManager and
 * keeps that activity's WeightSessionHolder. Each call then picks a DeviceController from the
 * holder by its "type" parameter, with Bluetooth as the fallback. Weight updates are sampled once
 * per second and pushed as onWeightChange events, and status changes are pushed as onStatusChange.
 * Resume reconnects every controller and destroy releases them.
 */
package cc.dormerex.lib_weight;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import device.DeviceController;
import device.DeviceInfo;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import scale.ScaleType;
import scale.WeightRecord;

import io.reactivex.rxjava3.core.Observable;

/**
 * 称重插件
 */
@CapacitorPlugin(name = "Weight")
@Keep
public class WeightCapPlugin extends Plugin {
    private static final String ON_WEIGHT_CHANGE = "onWeightChange";//监听重量
    private static final String ON_STATUS_CHANGE = "onStatusChange";//监听状态
    /**
     * Assigned only in load, so every plugin method and lifecycle hook here depends on load having
     * run first.
     */
    private WeightSessionHolder implement;

    private DeviceController getWeightHandler(PluginCall pluginCall) {
        // The raw "type" value is read with no default, so it may be null, and BLUETOOTH is passed
        // to fromCode as the fallback.
        ScaleType type = ScaleType.fromCode(pluginCall.getInteger("type"), ScaleType.BLUETOOTH);
        return implement.getOrCreateSession(type);
    }

    /**
     * 连接
     *
     * @param call call
     */
    @Keep
    @PluginMethod
    @SuppressLint("CheckResult")
    public void connect(PluginCall call) {
        DeviceController weightHandler = getWeightHandler(call);
        // Here "type" defaults to 0 before the same fromCode mapping. The branch below therefore
        // matches the controller chosen by getWeightHandler.
        Integer type = call.getInteger("type", 0);
        String mac = call.getString("mac", "");
        String name = call.getString("name", "");
        String remark = call.getString("remark", "");
        // Bluetooth scales connect asynchronously by address and resolve the call when the
        // Observable emits. Other types pass the mac string to onMessage and answer at once with
        // the current connection flag.
        if (ScaleType.fromCode(type, ScaleType.BLUETOOTH) == ScaleType.BLUETOOTH) {
            weightHandler.connect(new DeviceInfo(mac, name, remark))
                    .subscribe(ret -> {
                        JsonParams parameters = new JsonParams();
                        // The reported value is the controller's isConnected at emission time, not
                        // the emitted item.
                        parameters.put("value", weightHandler.isConnected());
                        call.successWithData(parameters);
                    }, err -> {
                        err.printStackTrace();
                        call.sendError(err.toString());
                    });
        } else {
            weightHandler.onMessage(mac);
            JsonParams parameters = new JsonParams();
            parameters.put("value", weightHandler.isConnected());
            call.successWithData(parameters);
        }

    }


    /**
     * 断开
     *
     * @param call call
     */
    @Keep
    @PluginMethod
    public void disconnect(PluginCall call) {
        DeviceController weightHandler = getWeightHandler(call);
        weightHandler.disconnect();
        JsonParams parameters = new JsonParams();
        // Always reports true, whatever disconnect did.
        parameters.put("value", true);
        call.successWithData(parameters);
    }

    /**
     * 称重
     *
     * @param call call
     */
    @Keep
    @PluginMethod
    public void getWeight(PluginCall call) {
        DeviceController weightHandler = getWeightHandler(call);
        WeightRecord record = weightHandler.getState();
        // Only a fresh record is returned. A stale one yields an error telling the user to check
        // the device.
        if (record.isFresh()) {
            JsonParams parameters = record.toPayload();
            call.successWithData(parameters);
        } else {
            call.sendError("设备连接异常，请检查设备");
        }
    }

    @Override
    public void handleOnDestroy() {
        // Releasing removes this activity's listeners from the dispatcher and detaches its
        // controllers before the plugin itself is torn down.
        implement.release();
        super.handleOnDestroy();
    }

    @Override
    public void handleOnResume() {
        // reconnectAll does nothing once the activity is finishing or destroyed.
        implement.reconnectAll();
        super.handleOnResume();
    }

    /**
     * 是否已连接
     *
     * @param call call
     */
    @Keep
    @PluginMethod
    public void isConnected(PluginCall call) {
        DeviceController weightHandler = getWeightHandler(call);
        JsonParams parameters = new JsonParams();
        parameters.put("value", weightHandler.isConnected());
        call.successWithData(parameters);
    }

    @SuppressLint("CheckResult")
    @Override
    public void load() {
        super.load();
        // bindActivity creates the holder and its lifecycle observer on first use. obtainSession
        // then returns that same holder under the manager's lock.
        WeightManager.getInstance().bindActivity(getActivity());
        implement = WeightManager.getInstance().obtainSession(getActivity());
        // The weight listener is wrapped in an Observable so that sample can throttle it. For
        // example, if ten readings arrive within one second, only the last one is forwarded.
        Observable.create(emitter -> implement.setWeightListener(it -> {
            if (!emitter.isDisposed()) {
                emitter.onNext(it);
            }
        })).sample(1L, TimeUnit.SECONDS)
                .subscribe(ret -> notifyListeners(ON_WEIGHT_CHANGE, ((WeightRecord) ret).toPayload(), false), Throwable::printStackTrace);
        // Each status event carries its event code, plus mac and name whenever the payload map is
        // non-null.
        implement.setStatusListener((event, data) -> {
            JsonParams parameters = new JsonParams();
            parameters.put("status", event);
            if (data != null) {
                parameters.putString("mac", (String) data.get("mac"));
                parameters.putString("name", (String) data.get("name"));
            }
            notifyListeners(ON_STATUS_CHANGE, parameters, false);
        });
    }

    /**
     * 扫描
     *
     * @param call call
     */
    @Keep
    @PluginMethod
    public void scan(PluginCall call) {
        String mac = call.getString("mac", "");
        String name = call.getString("name", "");
        String remark = call.getString("remark", "");
        // An empty mac means no device filter, so null is passed to getDevicesFor.
        getWeightHandler(call).getDevicesFor(TextUtils.isEmpty(mac) ? null : new DeviceInfo(mac, name, remark)).subscribe(res -> {
            HashMap<?, ?> data = res;
            JsonParams parameters = new JsonParams();
            parameters.put("mac", data.get("mac"));
            parameters.put("name", data.get("name"));
            parameters.put("remark", data.get("remark"));
            call.successWithData(parameters);
        }, it -> call.sendError(it.toString()));
    }
}
