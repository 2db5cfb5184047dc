// Stand-in for Alibaba EMAS push's CloudPushService (not served). There is no push server here:
// the device id is made once and kept in preferences, register and the channel switch are
// local state, notifications are the app's own in the NotificationManager.
package com.alibaba.sdk.android.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CloudPushService {
    public final Context context;
    public boolean registered = false;
    public boolean channelOn = true;
    public int badgeNum = 0;

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void register(Context context, CommonCallback callback) {
        registered = true;
        // register here succeeds at once and without a network, unlike the SDK, which registers
        // the device with the push server and can fail.
        callback.onSuccess(getDeviceId());
    }

    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("emas_push_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        if (checkRegistered(callback)) callback.onSuccess(channelOn ? "on" : "off");
    }

    public void turnOnPushChannel(CommonCallback callback) {
        if (!checkRegistered(callback)) return;
        channelOn = true;
        callback.onSuccess("on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        if (!checkRegistered(callback)) return;
        channelOn = false;
        callback.onSuccess("off");
    }

    public void clearNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void setBadgeNum(Context context, int num) {
        // Only the number is kept; no launcher badge changes, unlike the SDK, which passes the
        // count on to the phone's launcher where that is supported.
        badgeNum = num;
    }

    private boolean checkRegistered(CommonCallback callback) {
        if (!registered) callback.onFailed("NOT_REGISTERED", "register has not succeeded");
        return registered;
    }
}
