/*
 * Keeps one process-wide helper that owns the app's notification channels and a single ongoing
 * status notification whose custom layout shows three text values. init must run first: it stores
 * the application context, package name and NotificationManager, and on API 26+ it registers both
 * channels. updateNotification is the main entry: once the stored privacy flag is true, it
 * rebuilds the notification, makes sure the status service is running, fills the three fields and
 * posts the result. getNotification hands out the same object lazily and builds it on first use.
 */
package app.notify;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.R;
import cc.dormerex.secretary.service.NotificationService;

import app.update.EnvUtils;
import app.update.UpdatePrefs;

public class NotificationHelper  {

    public Context appContext;
    public String packageName;

    public NotificationManager manager;
    public Notification notification;
    public RemoteViews rv;
    /**
     * Set only at the end of init, so later init calls are skipped only after a complete setup.
     */
    public boolean initialized = false;
    /**
     * Cached once true; until then each update reads the stored preference again.
     */
    public boolean privacyAgreed = false;


    public static NotificationHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder class: the instance is created the first time getInstance touches this class.
     */
    public static abstract class InstanceHolder {
        public static NotificationHelper INSTANCE = new NotificationHelper();
    }

    /**
     * Relies on init having run, because building needs appContext and packageName.
     */
    public Notification getNotification() {
        if (null == notification) {
            buildNotification();
        }
        return notification;
    }

    /**
     * Any exception from stopping the service is swallowed.
     */
    public void stopStatusService() {
        try {
            NotificationService.stop(appContext);
        } catch (Exception e) {
        }
    }


    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // Repeated calls do nothing once set up, so the first context passed in wins.
        if (initialized && appContext != null) {
            return;
        }
        // The application context is stored so the singleton keeps no reference to the caller's
        // Activity.
        appContext = context.getApplicationContext();
        packageName = context.getPackageName();
        manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        createMessageChannel();
        createStatusChannel();
        initialized = true;
    }

    public final void createMessageChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                // The message channel gets high importance, while the status channel below uses
                // low importance.
                NotificationChannel channel = NotificationChannelFactory.createChannel("1", "业务消息通知", NotificationManager.IMPORTANCE_HIGH);
                // 开启指示灯，如果设备有的话。
                channel.enableLights(true);
                // 开启震动
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }

        }
    }


    public final void buildNotification() {
        if (null == notification) {
            // A new RemoteViews is made on each build; updateNotification writes the three numbers
            // into this same rv after building.
            rv = new RemoteViews(packageName, R.layout.notification_view);
            // Makes sure the PERSISTENT_STATUS_NOTIFICATION channel that the builder targets is
            // registered before the notification is built.
            createStatusChannel();
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // MainActivity.dataUrl is read at build time, so each rebuild picks up its current
            // value.
            intent.putExtra("EXTRA_KEY_URL", MainActivity.dataUrl);

            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier matching
            // PendingIntent; FLAG_IMMUTABLE keeps them from being altered by the receiver.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "PERSISTENT_STATUS_NOTIFICATION")
                    .setSmallIcon(R.mipmap.logo)
                    .setCustomContentView(rv)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent).setCategory("service")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(true);
            // Silence is applied only when EnvUtils.isKnownBadDevice() returns false.
            if (!EnvUtils.isKnownBadDevice())
                builder.setSilent(true);
            // Built when missing; each update clears it so a fresh rv is used.
            notification = builder.build();
        }
    }

    public final void createStatusChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                NotificationChannel channel = NotificationChannelFactory.createChannel("PERSISTENT_STATUS_NOTIFICATION", "ChannelStatistic", NotificationManager.IMPORTANCE_LOW);
                // 开启指示灯，如果设备有的话。
                channel.enableLights(true);
                // 关闭震动
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }

        }
    }

    public void updateNotification(String num1, String num2, String num3) {
        try {
            // Nothing is posted until the stored privacy-location preference reads true.
            if (!privacyAgreed) {
                privacyAgreed = UpdatePrefs.getPrivacyLocation(appContext);
                if (!privacyAgreed) {
                    return;
                }
            }
            // Rebuilt with a fresh remote view on each update so view actions do not pile up.
            notification = null;
            buildNotification();
            // Both fields are checked before use below; any exception in this block is swallowed
            // by the outer catch.
            if (null == notification) {
                return;
            }
            if (null == rv) {
                return;
            }
            // The status service is started on demand before a post, not during init.
            if (!NotificationService.isRunning()) {
                NotificationService.start(appContext);
            }
            rv.setTextViewText(R.id.num1, num1);
            rv.setTextViewText(R.id.num2, num2);
            rv.setTextViewText(R.id.num3, num3);
            // The id is fixed at 153, so each post replaces the previous status notification
            // instead of adding another.
            manager.notify(153, notification);
        } catch (Exception e) {

        }
    }
}
