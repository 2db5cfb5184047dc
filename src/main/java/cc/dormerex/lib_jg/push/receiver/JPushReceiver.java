/*
 * Receives JPush callbacks and logs connection, registration, and notification arrival and
 * dismissal under one tag. When a notification is opened, it starts whatever activity answers an
 * action built from the host package name.
 */
package cc.dormerex.lib_jg.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class JPushReceiver extends JPushMessageReceiver {

    private final static String TAG = "JIGUANG";

    @Override
    public void onConnected(Context context, boolean b) {
        super.onConnected(context, b);
        Log.e(TAG, "[onConnected] " + b);
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        Log.i(TAG, "Register" + s);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        // The action is the package name plus ".ENTER", so package a.b gives "a.b.ENTER". Some
        // activity must declare an intent filter for it, or startActivity throws
        // ActivityNotFoundException.
        Intent mIntent = new Intent(context.getPackageName() + ".ENTER");
        // A receiver's context is not an activity, and starting an activity from such a context
        // needs FLAG_ACTIVITY_NEW_TASK.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

}
