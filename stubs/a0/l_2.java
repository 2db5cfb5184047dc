// Stand-in for AndroidX's NotificationCompat under the renamed name the code calls: c_2 is its
// Builder, handing each call on to androidx.core.app.NotificationCompat.Builder (r = setSmallIcon,
// i = setCustomContentView, p = setOngoing, d = setAutoCancel, f = setContentIntent,
// e = setCategory, n = setPriority, m = setOnlyAlertOnce, q = setShowWhen, l = setSilent,
// a = build).
package a0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class l_2 {
    public static class c_2 {
        public final NotificationCompat.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public c_2 r(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public c_2 i(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        public c_2 p(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public c_2 d(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public c_2 f(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public c_2 e(String category) {
            builder.setCategory(category);
            return this;
        }

        public c_2 n(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public c_2 m(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public c_2 q(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public c_2 l(boolean silent) {
            builder.setSilent(silent);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
