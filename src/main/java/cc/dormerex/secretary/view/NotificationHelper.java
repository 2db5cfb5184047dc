/*
 * Keeps one ongoing notification with a custom layout showing three values, shared through a
 * lazily created singleton. init must run first with a Context, because it captures the
 * NotificationManager and builds the notification. Each showData call rebuilds the views and posts
 * them under one fixed ID, which replaces the previous notification. Tapping it opens
 * MainActivity, carrying the dataUrl value read at the last rebuild.
 */
package cc.dormerex.secretary.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.R;

public class NotificationHelper {
    /**
     * Because the ID is fixed, every notify replaces the same notification, and cancel removes it.
     */
    public static final int NOTIFICATION_ID = 153;
    public static final String EXTRA_KEY_URL = "EXTRA_KEY_URL";
    public static final String CHANNEL_ID = "1";
    public static final String CHANNEL_NAME = "Channel1";

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private RemoteViews mRemoteViews;
    private String packageName;
    private Context mContext;

    /**
     * The holder class creates the instance only when getInstance first touches SINGLETON.
     */
    public static NotificationHelper getInstance() {
        return SINGLETON.INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        packageName = context.getPackageName();
        mNotificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        initNotification();
    }

    private void initNotification() {
        // This guard stops repeated init calls from rebuilding; showData clears mNotification to
        // force a rebuild.
        if (mNotification == null) {
            //获取RemoteViews
            mRemoteViews = new RemoteViews(packageName, R.layout.notification_view);
            // Notification channels exist only from Android O onward. Creating a channel that
            // already exists again does not reset the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            //点击跳转页面
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra(EXTRA_KEY_URL, MainActivity.dataUrl);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the latest dataUrl wins.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.logo)
                    .setCustomContentView(mRemoteViews)
                    .setShowWhen(true)//是否显示时间
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }
    }

    public void showData(String num1, String num2, String num3) {
        // Returns silently if init has never built the views.
        if (mRemoteViews == null) return;
        // 每次更新重建 RemoteViews，避免 action 累积
        mNotification = null;
        initNotification();
        mRemoteViews.setTextViewText(R.id.num1, num1);
        mRemoteViews.setTextViewText(R.id.num2, num2);
        mRemoteViews.setTextViewText(R.id.num3, num3);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void hideNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private static class SINGLETON {
        public static NotificationHelper INSTANCE = new NotificationHelper();
    }
}
