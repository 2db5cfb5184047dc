/*
 * Creates a NotificationChannel from an id, a name and an importance level, with nothing else set.
 */
package app.notify;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
