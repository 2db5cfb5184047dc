// Stand-in for Alibaba EMAS push's MessageReceiver (not served). The SDK's broadcasts are read
// from plain extras: RECEIVE with type "message" (appId, messageId, title, content, traceInfo)
// or "notification" (title, summary, extraMap as JSON text); NOTIFICATION_OPENED (title,
// summary, extraMap, and noAction for a notification that opens nothing); NOTIFICATION_REMOVED
// (messageId).
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("message".equals(intent.getStringExtra("type"))) {
                onMessage(context, new CPushMessage(intent.getStringExtra("appId"), intent.getStringExtra("messageId"),
                        title, intent.getStringExtra("content"), intent.getStringExtra("traceInfo")));
            } else {
                onNotification(context, title, summary, toMap(extraMap));
            }
        } else if (ACTION_OPENED.equals(intent.getAction())) {
            if (intent.getBooleanExtra("noAction", false)) {
                onNotificationClickedWithNoAction(context, title, summary, extraMap);
            } else {
                onNotificationOpened(context, title, summary, extraMap);
            }
        } else if (ACTION_REMOVED.equals(intent.getAction())) {
            onNotificationRemoved(context, intent.getStringExtra("messageId"));
        }
    }

    private static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    public void onMessage(Context context, CPushMessage message) {
    }

    public void onNotification(Context context, String title, String summary, Map extraMap) {
    }

    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    public void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    public void onNotificationReceivedInApp(Context context, String title, String summary, Map extraMap, int openType, String openActivity, String openUrl) {
    }

    public void onNotificationRemoved(Context context, String messageId) {
    }
}
