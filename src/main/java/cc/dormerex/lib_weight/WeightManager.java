/*
 * Keeps one process-wide instance that maps each ComponentActivity to its own WeightSessionHolder.
 * Weight readings and status events are routed through a shared EventDispatcher keyed by domain.
 * The first lookup for an activity creates its holder and registers a lifecycle observer, so
 * destroying the activity removes and releases that holder. init stores the application context.
 */
package cc.dormerex.lib_weight;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import device.ActivityHelper;
import device.EventDispatcher;

import java.util.Map;
import java.util.WeakHashMap;

import scale.WeightRecord;

/**
 * 一个Activity对应一个称重实例
 */
public class WeightManager {
    /**
     * Declared volatile for the double-checked locking in getInstance, so a thread that reads a
     * non-null value sees a fully constructed manager.
     */
    public static volatile WeightManager instance;
    public Context context;
    public final Object lock = new Object();
    /**
     * Weak keys let an activity that is garbage collected without a destroy event drop out of the
     * map.
     */
    public final WeakHashMap<ComponentActivity, WeightSessionHolder> activitySessions = new WeakHashMap<>();
    public final EventDispatcher dispatcher = new EventDispatcher();

    public static WeightManager getInstance() {
        if (instance == null) {
            synchronized (WeightManager.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null) {
                    instance = new WeightManager();
                }
            }
        }
        return instance;
    }

    /**
     * 通知类型和数据
     * @param domain 域
     * @param event 类型
     * @param payload 载荷
     */
    public void notifyStatus(String domain, int event, Map payload) {
        dispatcher.dispatch(domain, event, payload);
    }

    public void notifyStatusAll(int event, Map payload) {
        dispatcher.dispatchAll(event, payload);
    }

    public void updateWeight(String domain, WeightRecord record) {
        dispatcher.update(domain, record);
    }

    public void removeActivity(ComponentActivity activity) {
        synchronized (lock) {
            WeightSessionHolder session = activitySessions.get(activity);
            // The entry is removed before release runs. hasSessions inside release therefore no
            // longer counts this holder, and devices are disconnected only when no other activity
            // still holds a session.
            activitySessions.remove(activity);
            if (session != null) {
                session.release();
            }
        }
    }

    /**
     * Not locked itself; obtainSession calls it under lock and bindActivity calls it directly.
     */
    public final WeightSessionHolder getOrCreateSession(ComponentActivity activity) {
        WeightSessionHolder holder = activitySessions.get(activity);
        if (holder == null) {
            holder = new WeightSessionHolder(this, new ActivityHelper(activity));
            activitySessions.put(activity, holder);
            // The observer is added only when a holder is created, so each activity gets one
            // observer.
            activity.getLifecycle().addObserver(new WeightLifecycleObserver(activity));
        }
        return holder;
    }

    public Context getContext() {
        return context;
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean hasSessions() {
        return !activitySessions.values().isEmpty();
    }

    /**
     * 初始化，保存应用上下文
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // Storing the application context keeps the singleton from holding a reference to the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 生命周期绑定
     *
     * @param host 要挂钩的Activity
     * @return this
     */
    public WeightManager bindActivity(ComponentActivity host) {
        getOrCreateSession(host);
        return this;
    }

    /**
     * 获取当前实现
     *
     * @param activity activity
     * @return session
     */
    public WeightSessionHolder obtainSession(ComponentActivity activity) {
        synchronized (lock) {
            return getOrCreateSession(activity);
        }
    }

    public static class WeightLifecycleObserver implements LifecycleObserver {
        public final ComponentActivity activity;

        public WeightLifecycleObserver(ComponentActivity activity) {
            this.activity = activity;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            WeightManager.getInstance().removeActivity(activity);
        }
    }
}
