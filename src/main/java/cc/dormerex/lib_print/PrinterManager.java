/*
 * Process-wide registry that maps each ComponentActivity, held as a weak key, to its
 * PrinterHolder. getOrCreatePrinter creates a holder on first request and registers a lifecycle
 * observer. That observer's ON_DESTROY handler calls removePrinter, which releases the holder's
 * printers and removes the entry. attach and getPrinter both delegate to getOrCreatePrinter, so
 * either can be called first.
 */
package cc.dormerex.lib_print;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.WeakHashMap;

/**
 * 打印机统一管理（单例模式）
 *
 */
public class PrinterManager {
    public static PrinterManager instance;
    public final WeakHashMap<ComponentActivity, PrinterHolder> printersByActivity = new WeakHashMap<>();

    /**
     * 获取PrinterManager实例（单例模式）
     */
    public static PrinterManager getInstance() {
        // The unlocked check skips synchronization once the instance exists, and the locked
        // recheck stops two threads from each creating an instance.
        if (instance == null) {
            synchronized (PrinterManager.class) {
                if (instance == null) {
                    instance = new PrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 移除指定Activity的打印机
     */
    public void removePrinter(ComponentActivity activity) {
        PrinterHolder printerHolder = printersByActivity.get(activity);
        if (printerHolder != null) {
            printerHolder.release();
        }
        // Removal runs even when no holder was found, so a second call for the same activity
        // simply does nothing.
        printersByActivity.remove(activity);
    }

    /**
     * 检索或创建特定Activity的打印机
     */
    public final PrinterHolder getOrCreatePrinter(ComponentActivity activity) {
        PrinterHolder printer = printersByActivity.get(activity);
        if (printer == null) {
            printer = new PrinterHolder(new ActivityHolder(activity));
            // The observer is added only when the holder is created, so each activity gets one
            // observer however often its holder is fetched.
            printersByActivity.put(activity, printer);

            // 监听Activity生命周期
            activity.getLifecycle().addObserver(new PrinterLifecycleObserver(activity));
        }
        return printer;
    }

    /**
     * 生命周期观察器（由PrinterManager观察Activity的生命周期）
     */
    public static class PrinterLifecycleObserver implements LifecycleObserver {
        public final ComponentActivity activity;

        public PrinterLifecycleObserver(ComponentActivity activity) {
            this.activity = activity;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            // Goes through the singleton, so it releases whichever holder is registered for this
            // activity at destroy time.
            getInstance().removePrinter(activity);
        }
    }
    public PrinterManager attach(ComponentActivity activity) {
        getOrCreatePrinter(activity);
        return this;
    }

    /**
     * 获取PrinterHolder实例
     */
    public PrinterHolder getPrinter(ComponentActivity activity) {
        return getOrCreatePrinter(activity);
    }
}
