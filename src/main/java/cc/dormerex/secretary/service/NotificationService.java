/*
 * Runs a foreground service that shows NotificationHelper's notification and stops itself after an
 * hour without a new start request. Other code uses the static start and stop methods. A static
 * running flag mirrors the service state, and start sets it before the system creates the service.
 * Each START intent re-arms a delayed stopRunnable on the main-thread handler. A STOP intent, a
 * system timeout or destruction cancels that task, clears the flag and removes the notification.
 */
package cc.dormerex.secretary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Objects;

import app.notify.NotificationHelper;

public class NotificationService extends Service {

    /**
     * Volatile so that writes here are visible to readers on any thread. stop() does not clear it
     * and relies on onDestroy to do so.
     */
    public static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context c) {
        if (c == null) return;
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "start");
        // Set before the start request so callers see the service as running at once. It is reset
        // below if startForegroundService throws.
        running = true;
        try {
            Intent i = new Intent(c, NotificationService.class);
            i.setAction("cc.dormerex.secretary.service.action.START");
            ContextCompat.startForegroundService(c, i);
        } catch (Exception e) {
            running = false;
            SentryLogcatAdapter.e(NotificationService.class.getSimpleName(), "start service failed", e);
        }
    }

    public static void stop(Context c) {
        if (c == null) return;
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "stop");
        try {
            Intent i = new Intent(c, NotificationService.class);
            c.stopService(i);
        } catch (Exception e) {
            SentryLogcatAdapter.e(NotificationService.class.getSimpleName(), "stop service failed", e);
        }
    }
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            SentryLogcatAdapter.d("NotificationService", "数据同步，停止服务");
            releaseForeground(NotificationService.this);
            stopSelf();
        }
    };

    public final void stopForegroundNotification() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "onCreate");
        running = true;
        try {
            // Must follow a startForegroundService request within the system's time limit. On
            // failure the flag is cleared and the service stops instead of lingering without a
            // notification.
            startForeground(153, NotificationHelper.getInstance().getNotification());
        } catch (Exception e) {
            SentryLogcatAdapter.e(NotificationService.class.getSimpleName(), "startForeground failed", e);
            running = false;
            stopSelf();
        }
    }

    public static void releaseForeground(NotificationService notificationService) {
        notificationService.stopForegroundNotification();
    }

    @Override
    public void onDestroy() {
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "onDestroy");
        running = false;
        // Drops any pending auto-stop so stopRunnable cannot run against a destroyed service.
        handler.removeCallbacks(stopRunnable);
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 处理 STOP 动作
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "onStartCommand with startId: " + startId);
        if (intent != null && Objects.equals(intent.getAction(), "cc.dormerex.secretary.service.action.STOP")) {
            handler.removeCallbacks(stopRunnable);
            running = false;
            stopForegroundNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        // START 或其他动作刷新倒计时
        handler.removeCallbacks(stopRunnable);
        // Every start that is not STOP, including a null intent, restarts the 3,600,000 ms (one
        // hour) countdown. START_NOT_STICKY stops the system from recreating the service after the
        // process is killed.
        handler.postDelayed(stopRunnable, 3600000L);
        return START_NOT_STICKY;
    }

    /**
     * System callback for when the foreground-service time limit is reached. The service must stop
     * promptly, so it does the same teardown as STOP before calling the superclass.
     */
    @Override
    public void onTimeout(int startId) {
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "onTimeout1");
        handler.removeCallbacks(stopRunnable);
        running = false;
        stopForegroundNotification();
        stopSelf();
        super.onTimeout(startId);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        SentryLogcatAdapter.d(NotificationService.class.getSimpleName(), "onTimeout2");
        handler.removeCallbacks(stopRunnable);
        running = false;
        stopForegroundNotification();
        stopSelf();
        super.onTimeout(startId, fgsType);
    }


}
