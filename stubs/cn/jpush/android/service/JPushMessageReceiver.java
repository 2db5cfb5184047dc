// Stand-in for JPush's JPushMessageReceiver (not served). Its broadcast
// (cn.jpush.android.intent.RECEIVE_MESSAGE) names the callback in the extra "event"
// (connected, register, arrived, dismiss, opened) with msgId, title, content, extras,
// registrationId and connected as plain extras.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.msgId = intent.getStringExtra("msgId");
        message.notificationTitle = intent.getStringExtra("title");
        message.notificationContent = intent.getStringExtra("content");
        message.notificationExtras = intent.getStringExtra("extras");
        String event = String.valueOf(intent.getStringExtra("event"));
        switch (event) {
            case "connected": onConnected(context, intent.getBooleanExtra("connected", false)); break;
            case "register": onRegister(context, intent.getStringExtra("registrationId")); break;
            case "arrived": onNotifyMessageArrived(context, message); break;
            case "dismiss": onNotifyMessageDismiss(context, message); break;
            case "opened": onNotifyMessageOpened(context, message); break;
            default: break;
        }
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
