/*
 * Receives callbacks from the push SDK and forwards each event to AmsPushManager. Payload messages
 * and shown notifications are repacked into JsonParams and passed on. Opened or clicked
 * notifications are parsed from their raw extra string by NotificationParser. Every handler
 * catches Throwable and only logs it, so a failure never reaches the SDK.
 */
package cc.dormerex.secretary.push;

import android.content.Context;

import cc.dormerex.lib_webview.JsonParams;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;

import app.notification.AmsPushManager;
import app.notification.NotificationParser;

public class MyMessageReceiver extends MessageReceiver {
    @Override
    public void onMessage(Context context, CPushMessage message) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onMessage:" + message.getTitle());
        try {
            JsonParams data = new JsonParams();
            // Copies the message fields one by one into JsonParams for
            // AmsPushManager.handleMessage.
            data.putValue("appId", message.getAppId());
            data.putValue("content", message.getContent());
            data.putValue("title", message.getTitle());
            data.putValue("messageId", message.getMessageId());
            data.putValue("traceInfo", message.getTraceInfo());
            AmsPushManager.handleMessage(data);
        } catch (Throwable e) {
            SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onMessage throwable:" + e);
        }
    }

    @Override
    public void onNotification(Context context, String title, String summary, Map extraMap) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotification:" + title + ", " + summary);
        try {
            JsonParams data = new JsonParams();
            data.putValue("title", title);
            data.putValue("summary", summary);
            // Here extras arrive as a Map and are turned into a Bundle.
            data.put("extra", NotificationParser.mapToBundle(extraMap));
            // The payload is stored in the static lastNotification field before handleNotification
            // runs, so it is already in place during handling.
            AmsPushManager.lastNotification = data;
            AmsPushManager.handleNotification(data);
        } catch (Throwable e) {
            SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onMessage throwable:" + e);
        }
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotifyMessageOpened:" + title);
        try {
            // In this callback the extras arrive as a raw string, so they are parsed rather than
            // converted from a Map.
            JsonParams payload = NotificationParser.buildFromRawExtra(title, summary, extraMap);
            // The open is recorded and then reported, both tagged with this receiver as the
            // source.
            AmsPushManager.recordOpen(context, payload, "MyMessageReceiver.onNotificationOpened");
            AmsPushManager.reportOpen(context, payload, "MyMessageReceiver.onNotificationOpened");
        } catch (Throwable e) {
            SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotifyMessageOpened throwable:" + e);
        }
    }

    @Override
    public void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotificationClickedWithNoAction:" + title);
        try {
            JsonParams payload = NotificationParser.buildFromRawExtra(title, summary, extraMap);
            AmsPushManager.handleNotificationClick(payload);
        } catch (Throwable e) {
            SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotifyMessageOpened throwable:" + e);
        }
    }

    /**
     * Only logs; in-app delivery and removal trigger no further handling.
     */
    @Override
    public void onNotificationReceivedInApp(Context context, String title, String summary, Map extraMap, int openType, String openActivity, String openUrl) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotificationReceivedInApp: " + title);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        SentryLogcatAdapter.d("MPS:AgooMessageReceiver", "onNotificationRemoved: " + messageId);
    }

}
