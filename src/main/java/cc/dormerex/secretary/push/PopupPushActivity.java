/*
 * Serves as the landing screen when a notification that targets this activity is tapped. It turns
 * the push data into a payload, records the open, and brings MainActivity to the front. It then
 * reports the open and closes itself. Push data usually comes through onSysNoticeOpened. When the
 * SDK finds none or fails to parse it, the intent is parsed directly as a fallback. The handled
 * flag makes sure a single instance acts on a push at most once.
 */
package cc.dormerex.secretary.push;

import android.content.Intent;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.secretary.MainActivity;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

import app.notification.AmsPushManager;
import app.notification.NotificationParser;

public class PopupPushActivity extends AndroidPopupActivity {

    /**
     * Set on the first handled push; later calls to handlePush on this instance return at once.
     */
    public boolean handled = false;

    public final JsonParams parsePushData(Intent intent, String source) {
        return NotificationParser.parseIntent(intent, source);
    }

    /**
     * The open is recorded before MainActivity starts and reported after it, and the popup
     * finishes last.
     */
    public final void handlePush(JsonParams pushPayload, String source) {
        if (handled || pushPayload == null) {
            return;
        }

        handled = true;
        AmsPushManager.recordOpen(this, pushPayload, "PopupPushActivity." + source);
        openMainActivity();
        AmsPushManager.reportOpen(this, pushPayload, "PopupPushActivity." + source);
        finish();
    }

    public final boolean tryHandleIntent(Intent intent, String source) {
        JsonParams pushPayload = parsePushData(intent, source);
        if (pushPayload == null) {
            return false;
        }

        // Adds ".fallback" to the source, so the tag becomes for example
        // "PopupPushActivity.onNotPushData.fallback".
        handlePush(pushPayload, source + ".fallback");
        return true;
    }

    public final void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing MainActivity forward.
        // Activities above it are cleared, and the intent goes to it instead of a new instance
        // when it is already on top.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
    }

    @Override
    public void onSysNoticeOpened(String title, String summary, Map extraMap) {
        try {
            JsonParams pushPayload = NotificationParser.buildFromMap(title, summary, extraMap);
            handlePush(pushPayload, "onSysNoticeOpened");
        } catch (Throwable e) {
            // Any parsing failure just closes the popup.
            finish();
        }
    }

    @Override
    public void onNotPushData(Intent intent) {
        super.onNotPushData(intent);
        // Finishes when the fallback finds no payload too, so the empty popup does not stay open.
        if (!tryHandleIntent(intent, "onNotPushData")) {
            finish();
        }
    }

    @Override
    public void onParseFailed(Intent intent) {
        super.onParseFailed(intent);
        if (!tryHandleIntent(intent, "onParseFailed")) {
            finish();
        }
    }
}
