/*
 * Holds one DeviceController per ScaleType for a single activity, creating each on first request
 * and only while the activity is neither finishing nor destroyed. Status and weight listeners are
 * registered with the manager's dispatcher under the helper's describe() key. release removes that
 * key, detaches each controller, disconnects them only if the manager holds no other session, then
 * clears the map.
 */
package cc.dormerex.lib_weight;

import android.app.Activity;
import android.os.Build;

import bluetooth.BluetoothWeightConnector;

import device.ActivityHelper;
import device.DeviceController;

import listener.EventListener2;
import listener.StateListener;

import java.util.HashMap;
import java.util.Map;

import scale.ScaleType;

import zqeb.ZqebConnector;

/**
 * 维护一组称重应该包括的实现，以及当Activity回收时候的运行
 * 需要注意的是，确保每一次会话唯一
 *
 */
public class WeightSessionHolder {
    /**
     * Keyed by type, so there is at most one controller per scale type.
     */
    public final Map<ScaleType, DeviceController> sessions = new HashMap<>();
    public final WeightManager manager;
    public final ActivityHelper host;

    public WeightSessionHolder(WeightManager manager, ActivityHelper host) {
        this.manager = manager;
        this.host = host;
    }

    public void release() {
        manager.getDispatcher().remove(host.describe());
        for (DeviceController session : this.sessions.values()) {
            if (session != null) {
                //不存在持有的时候才销毁
                if (!manager.hasSessions()) {
                    session.disconnect();
                }
                session.detach();
            }
        }
        this.sessions.clear();
    }

    public void reconnectAll() {
        // Skipped entirely once the activity is gone.
        if (isValid()) {
            for (DeviceController session : sessions.values()) {
                if (session != null) {
                    session.reconnect().subscribe(WeightSessionHolder::onReconnected, error -> {
                        error.toString();
                    });
                }
            }
        }
    }

    public static void onReconnected(Boolean ret) {
    }


    public final DeviceController createSession(ScaleType type) {
        switch (type) {
            case ZQEB:
                // Below API level 31, ZQEB uses ZqebConnector. From 31 on, a plain
                // DeviceController is created instead.
                if (Build.VERSION.SDK_INT < 31) {
                    return new ZqebConnector(host);
                } else {
                    return new DeviceController(host);
                }
            case BLUETOOTH:
                return new BluetoothWeightConnector(host);
            default:
                // Any type without a case here is rejected.
                throw new IllegalArgumentException("Unsupported weight platform: " + type);
        }
    }

    public DeviceController getOrCreateSession(ScaleType type) {
        // Once the activity is finishing or destroyed, plugin calls that reach this point get an
        // IllegalStateException.
        if (!isValid()) {
            throw new IllegalStateException("WeightSession is no longer valid");
        }
        DeviceController session = sessions.get(type);
        if (session == null) {
            session = createSession(type);
            sessions.put(type, session);
        }
        return session;
    }

    public boolean isValid() {
        Activity activity = host.getActivity();
        // host.getActivity may be null, which also counts as invalid.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 提供状态监听事件
     *
     * @param listener listener
     * @return this
     */
    public WeightSessionHolder setStatusListener(EventListener2 listener) {
        manager.getDispatcher().addEventListener(host.describe(), listener);
        return this;
    }

    /**
     * 提供权重监听
     *
     * @param listener listener
     * @return this
     */
    public WeightSessionHolder setWeightListener(StateListener listener) {
        manager.getDispatcher().addStateListener(host.describe(), listener);
        return this;
    }

}
