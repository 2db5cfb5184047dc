/*
 * Uploads locally stored WebView monitor records to Sentry. reportPendingRecords lists the records
 * from WebViewMonitorStore and, for each one, checks the privacy state, turns Sentry on through
 * the caller's callback if needed and derives the event name. capturePendingRecord then sends one
 * Sentry message per log chunk, each inside its own scope. The joined event ids are saved through
 * markAttempt, and the record is marked reported only when privacy is agreed and the id string is
 * valid. The helpers catch Throwable and fall back to an empty or "unknown" value after logging,
 * so one bad record does not stop the loop.
 */
package cc.dormerex.lib_webview;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.Scope;
import io.sentry.protocol.SentryId;

import java.util.List;

/**
 * 遍历本地待上报记录；隐私已同意时上报并在成功后标记；隐私未同意时只上报允许提前上报的记录；日志按分片逐条上报
 */
public abstract class PendingReportHelper {
    /**
     * Supplied by the caller to start Sentry; ensureSentryEnabled checks Sentry again after
     * calling it instead of trusting it.
     */
    public interface SentryEnableCallback {
        void onEnable();
    }

    /**
     * Every event name built here is this prefix, a space and a name, which getSearchableMessage
     * uses to recognise names that are already formatted.
     */
    private static final String EVENT_MESSAGE_PREFIX = "[PFBoss-WebView-Monitor]";

    /**
     * Builds a comma-joined list and silently skips invalid ids, so appending "a", "" and "b"
     * gives "a,b".
     */
    public static void appendEventId(StringBuilder builder, String eventId) {
        try {
            if (builder == null) {
                return;
            }
            if (!isValidEventId(eventId)) {
                return;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(eventId);
        } catch (Throwable e) {
            logError("append sentry event id failed", e);
        }
    }

    /**
     * Returns the joined ids only if every chunk produced a valid id. With three chunks where the
     * second capture returns no id, the result is "", so the caller treats a partial upload as a
     * failure.
     */
    public static String capturePendingRecord(WebViewMonitorStore.MonitorRecord record, boolean privacyAgreed, String webViewEventName) {
        try {
            if (!isSentryEnabled() || record == null) {
                return "";
            }
            String searchableMessage = getSearchableMessage(webViewEventName);
            String webViewEventType = getEventType(webViewEventName);
            List<WebViewMonitorStore.LogChunk> chunks = WebViewMonitorStore.readLogChunks(record);
            if (chunks.isEmpty()) {
                // A null chunk makes a record without log chunks still send one event, with the
                // plain message and empty log extras.
                chunks.add(null);
            }
            StringBuilder eventIds = new StringBuilder();
            boolean allReported = true;
            for (final WebViewMonitorStore.LogChunk chunk : chunks) {
                String message = getLogChunkMessage(searchableMessage, chunk);
                final String reportedWebViewEvent = message;
                final String reportedWebViewEventType = webViewEventType;
                final boolean reportedPrivacyAgreed = privacyAgreed;
                final WebViewMonitorStore.LogChunk reportedChunk = chunk;
                final String finalWebViewEventName = webViewEventName;
                final WebViewMonitorStore.MonitorRecord finalRecord = record;
                // One-element array so the lambda can hand the captured event id back out to this
                // loop.
                final String[] eventIdHolder = {""};
                // withScope applies the tags and extras only to the capture made inside it, so one
                // chunk's tags do not carry into the next chunk or into other app events.
                Sentry.withScope(event -> {
                    fillSentryEvent(reportedWebViewEvent, reportedWebViewEventType, reportedPrivacyAgreed, reportedChunk, finalWebViewEventName, finalRecord, eventIdHolder, event);
                });
                if (!isValidEventId(eventIdHolder[0])) {
                    allReported = false;
                }
                appendEventId(eventIds, eventIdHolder[0]);
                if (isValidEventId(eventIdHolder[0])) {
                    // Flushes after each successful chunk, and each flush can block for up to 2000
                    // ms.
                    flushSentry();
                }
            }
            return allReported ? eventIds.toString() : "";
        } catch (Throwable e) {
            logError("capture pending record failed", e);
            return "";
        }
    }

    /**
     * Returns true at once if Sentry is already on. Otherwise it runs the callback, which may be
     * null, and reports whether Sentry is on afterwards.
     */
    public static boolean ensureSentryEnabled(SentryEnableCallback callback) {
        try {
            if (isSentryEnabled()) {
                return true;
            }
            if (callback != null) {
                callback.onEnable();
            }
            return isSentryEnabled();
        } catch (Throwable e) {
            logError("ensure sentry enabled for webview monitor failed", e);
            return false;
        }
    }

    public static void flushSentry() {
        try {
            if (isSentryEnabled()) {
                Sentry.flush(2000);
            }
        } catch (Throwable e) {
            logError("flush sentry failed", e);
        }
    }

    public static String getLogChunkMessage(String message, WebViewMonitorStore.LogChunk chunk) {
        try {
            // Only a truncated chunk gets a suffix: message "X" with label "p1" becomes "X
            // log-p1".
            if (chunk == null || !chunk.truncated) {
                return nullToEmpty(message);
            }
            return nullToEmpty(message) + " log-" + nullToEmpty(chunk.label);
        } catch (Throwable e) {
            logError("get log chunk message failed", e);
            return nullToEmpty(message);
        }
    }

    public static String getPendingEventName(WebViewMonitorStore.MonitorRecord record, boolean privacyAgreed) {
        if (record == null) {
            return EVENT_MESSAGE_PREFIX + " unknown";
        }
        try {
            String eventName = nullToEmpty(record.eventName);
            // The corrupted-record marker passes through unchanged, even after consent.
            if ((EVENT_MESSAGE_PREFIX + " local-record-corrupted").equals(eventName)) {
                return eventName;
            }
            // A record allowed to go out before consent, but detected before consent, is renamed
            // when it is sent after consent.
            if (privacyAgreed && record.preRequestAllowed && !record.privacyAgreedAtDetection) {
                return EVENT_MESSAGE_PREFIX + " post-privacy-diagnostic";
            }
            return eventName;
        } catch (Throwable e) {
            logError("get pending report event name failed", e);
            return EVENT_MESSAGE_PREFIX + " unknown";
        }
    }

    public static String getSearchableMessage(String eventName) {
        try {
            String safeEventName = nullToEmpty(eventName);
            // A name that already has the prefix is returned as is. Otherwise a known type is
            // hyphenated, so "WebView load timeout" becomes type load_timeout and then the prefix
            // plus "load-timeout". Any other non-empty name is flattened and cut to 500 chars.
            if (safeEventName.startsWith(EVENT_MESSAGE_PREFIX + " ")) {
                return safeEventName;
            }
            String eventType = getEventType(safeEventName);
            if (!"unknown".equals(eventType)) {
                return EVENT_MESSAGE_PREFIX + " " + eventType.replace('_', '-');
            }
            if (safeEventName.isEmpty()) {
                return EVENT_MESSAGE_PREFIX + " unknown";
            }
            return EVENT_MESSAGE_PREFIX + " " + truncateMessage(safeEventName);
        } catch (Throwable e) {
            logError("get searchable message failed", e);
            return EVENT_MESSAGE_PREFIX + " unknown";
        }
    }

    public static String getEventType(String eventName) {
        try {
            // Lowercases the name and checks the keys in a fixed order, where the first match
            // wins. "startup-timeout then early-white" therefore maps to startup_timeout, and
            // reordering the checks changes the result for names that hold more than one key.
            String safeEventName = nullToEmpty(eventName).toLowerCase();
            if (safeEventName.contains("startup-timeout") || safeEventName.contains("startup timeout")) {
                return "startup_timeout";
            }
            if (safeEventName.contains("load-timeout") || safeEventName.contains("load timeout")) {
                return "load_timeout";
            }
            if (safeEventName.contains("main-frame-http-error") || safeEventName.contains("main frame http error")) {
                return "main_frame_http_error";
            }
            if (safeEventName.contains("main-frame-error") || safeEventName.contains("main frame load error")) {
                return "main_frame_error";
            }
            if (safeEventName.contains("render-process-gone") || safeEventName.contains("render process gone")) {
                return "render_process_gone";
            }
            if (safeEventName.contains("early-white") || safeEventName.contains("early white")) {
                return "early_white";
            }
            if (safeEventName.contains("confirmed-white") || safeEventName.contains("white webview")) {
                return "confirmed_white";
            }
            if (safeEventName.contains("post-privacy-diagnostic")) {
                return "post_privacy_diagnostic";
            }
            if (safeEventName.contains("local-record-corrupted")) {
                return "local_record_corrupted";
            }
            return "unknown";
        } catch (Throwable e) {
            logError("get event type failed", e);
            return "unknown";
        }
    }

    public static boolean isValidEventId(String eventId) {
        String safeEventId = nullToEmpty(eventId);
        // Treats null, an empty string and this literal zero string as no id.
        return !safeEventId.isEmpty() && !"00000000000000000000000000000000".equals(safeEventId);
    }

    /**
     * Dereferences record, so it needs a non-null record; capturePendingRecord checks this first.
     * Tags hold the short searchable fields and extras carry the full log text. The captured id
     * string, or "" if the capture returned null, goes into eventIdHolder[0].
     */
    public static void fillSentryEvent(String reportWebViewEvent, String reportWebViewEventType, boolean privacyAgreed, WebViewMonitorStore.LogChunk reportedChunk, String webViewEventName, WebViewMonitorStore.MonitorRecord record, String[] eventIdHolder, Scope event) {
        event.setLevel(SentryLevel.WARNING);
        event.setTag("webview_monitor", "true");
        event.setTag("webview_monitor_key", "pfboss_webview_monitor");
        event.setTag("webview_event", reportWebViewEvent);
        event.setTag("webview_event_type", reportWebViewEventType);
        event.setTag("pending_local_report", "true");
        event.setTag("privacy_agreed", String.valueOf(privacyAgreed));
        if (reportedChunk != null) {
            // The tag is set only when a chunk exists, while the extra below is always set, to ""
            // if there is no chunk.
            event.setTag("local_log_part", reportedChunk.label);
        }
        event.setExtra("raw_webview_event", nullToEmpty(webViewEventName));
        event.setExtra("original_webview_event", nullToEmpty(record.eventName));
        event.setExtra("reason", nullToEmpty(record.reason));
        event.setExtra("privacy_agreed_at_detection", String.valueOf(record.privacyAgreedAtDetection));
        event.setExtra("pre_privacy_allowed", String.valueOf(record.preRequestAllowed));
        event.setExtra("local_report_id", nullToEmpty(record.id));
        event.setExtra("local_log_path", record.logFile == null ? "" : record.logFile.getAbsolutePath());
        event.setExtra("local_manifest_path", record.manifestFile == null ? "" : record.manifestFile.getAbsolutePath());
        event.setExtra("local_log_part", reportedChunk == null ? "" : reportedChunk.label);
        event.setExtra("local_log_total_chars", reportedChunk == null ? "0" : String.valueOf(reportedChunk.totalLength));
        event.setExtra("local_log_split", reportedChunk == null ? "false" : String.valueOf(reportedChunk.truncated));
        event.setExtra("local_log", reportedChunk == null ? "" : reportedChunk.content);
        SentryId eventId = Sentry.captureMessage(reportWebViewEvent, SentryLevel.WARNING);
        eventIdHolder[0] = eventId == null ? "" : eventId.toString();
    }

    public static void logError(String message, Throwable throwable) {
        try {
            // Any failure of the logger itself is swallowed, so the error paths here cannot throw.
            MonitorLogger.e("WebView monitor pending " + nullToEmpty(message), throwable);
        } catch (Throwable ignored) {
        }
    }

    public static void reportPendingRecords(Context context, boolean privacyAgreed, PendingReportHelper.SentryEnableCallback callback) {
        if (context == null) {
            return;
        }
        try {
            // Uses the application context, so the store lookups do not hold the caller's context.
            List<WebViewMonitorStore.MonitorRecord> records = WebViewMonitorStore.listRecords(context.getApplicationContext());
            for (WebViewMonitorStore.MonitorRecord record : records) {
                if (record == null) {
                    continue;
                }
                try {
                    if (!privacyAgreed && !record.preRequestAllowed) {
                        // 隐私未同意且该记录不允许提前上报时，本次跳过
                        continue;
                    }
                    if (!privacyAgreed && record.preRequestAllowed && WebViewMonitorStore.hasSuccessfulAttempt(record)) {
                        // 该记录可以上报，但不能连续上报两次
                        ensureSentryEnabled(callback);
                        flushSentry();
                        continue;
                    }
                    // Sentry is started lazily, only once a record actually needs sending. If it
                    // is still off, the record is skipped and remains for a later call.
                    if (!isSentryEnabled()) {
                        ensureSentryEnabled(callback);
                    }
                    if (!isSentryEnabled()) {
                        continue;
                    }
                    String pendingEventName = getPendingEventName(record, privacyAgreed);
                    String eventIds = capturePendingRecord(record, privacyAgreed, pendingEventName);
                    // Called whether the capture succeeded or returned "".
                    WebViewMonitorStore.markAttempt(record, pendingEventName, eventIds, privacyAgreed);
                    // Before consent a successful send is never marked reported, so the record
                    // stays listed. Once privacy is agreed, the first two checks no longer skip it
                    // and it is sent again.
                    if (isValidEventId(eventIds) && privacyAgreed) {
                        // 本地上报、隐私同意都符合，才标记上报成功。
                        WebViewMonitorStore.markReported(record, eventIds);
                    }
                } catch (Throwable e) {
                    logError("report pending record item failed", e);
                }
            }
        } catch (Throwable e) {
            logError("report pending records failed", e);
        }
    }

    public static String truncateMessage(String message) {
        try {
            // Replaces line breaks with spaces so the name stays on one line, then keeps at most
            // the first 500 characters.
            String safeMessage = nullToEmpty(message).replace('\n', ' ').replace('\r', ' ');
            if (safeMessage.length() > 500) {
                return safeMessage.substring(0, 500);
            }
            return safeMessage;
        } catch (Throwable e) {
            logError("monitor text failed", e);
            return "";
        }
    }

    public static boolean isSentryEnabled() {
        try {
            // Any failure while checking counts as disabled, so callers skip sending instead of
            // throwing.
            return Sentry.isEnabled();
        } catch (Throwable e) {
            logError("check sentry enabled failed", e);
            return false;
        }
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
