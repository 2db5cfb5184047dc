/*
 * Collects WebView loading diagnostics and sends them to Sentry as warning events, limited by
 * whether the host activity reports privacy consent. These diagnostics include console lines,
 * blank-page events, cookies, URLs, kernel, memory and page-bootstrap state. Before consent, a
 * white-screen event is kept in the pending fields and written to a local record through
 * WebViewMonitorStore. A delayed runnable then reports it with redacted data; after consent,
 * events are captured in full at once. reportPendingRecords replays stored records, sending one
 * Sentry event per log chunk and marking each record attempted or reported. The pendingToken
 * counter and reported flag let a later call cancel a scheduled report, and nearly every method
 * catches Throwable and returns an empty or sentinel value.
 */
package cc.dormerex.lib_webview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import io.sentry.Scope;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryId;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import utils.NetworkUtils;

/**
 * One instance serves one BridgeActivity. Its public fields are plain shared state that the
 * scheduling, delayed-report and replay methods read and reset between them, with no locking.
 */
public final class WebViewMonitor {
    public final BridgeActivity activity;
    /**
     * In-memory ring of formatted log lines filled by appendLog and appendConsoleLog.
     * getLogSnapshot copies it into each new local record, so a record carries the recent history
     * up to the moment it was created.
     */
    public final LinkedList<String> logs = new LinkedList<>();

    /**
     * WebView captured by schedulePreConsentReport and cleared by clearPendingState.
     * flushPendingAfterPrivacy treats null here as "no pending report" and goes straight to
     * replaying stored records.
     */
    public WebView webView = null;
    /**
     * The original event message of the scheduled report. An empty value makes the delayed report
     * fall back to the confirmed-white message.
     */
    public String pendingEvent = "";
    /**
     * Reason text of the scheduled report. It is copied into the reason of the delayed or flushed
     * event, with consent and delay details appended.
     */
    public String pendingMessage = "";
    /**
     * Local record made when the report was scheduled. Passing it on lets the delayed or flushed
     * capture reuse it instead of creating a second record, and clearSamePendingRecord matches
     * against its id.
     */
    public WebViewMonitorStore.MonitorRecord pendingRecord = null;
    /**
     * Incremented on every schedule and every cancellation. A delayed runnable acts only if the
     * token it captured still equals this value. For example, a schedule sets 1,
     * flushPendingAfterPrivacy bumps it to 2, and the runnable holding 1 then returns early.
     */
    public int pendingToken = 0;
    /**
     * Once true, schedulePreConsentReport refuses new schedules and both report paths skip the
     * pending event. No method here sets it back to false.
     */
    public boolean reported = false;
    
    public WebViewMonitor(BridgeActivity activity) {
        this.activity = activity;
    }

    /**
     * Tag value written onto both kinds of monitor event built here, so they can be filtered as
     * one stream.
     */
    private static final String EVENT_KEY = "pfboss_webview_monitor";

    /**
     * Exact messages accepted by isWhiteScreenEvent. Only these two are held for a delayed report
     * before consent; every other event is dropped until consent.
     */
    private static final String IDENTIFY_EARLY_WHITE_MESSAGE = "[PFBoss-WebView-Monitor] early-white";
    private static final String IDENTIFY_CONFIRMED_WHITE_MESSAGE = "[PFBoss-WebView-Monitor] confirmed-white";

    /**
     * Wait before the delayed pre-consent report runs. The same value is written into that
     * report's reason text as delayMs.
     */
    private static final long PRIVACY_DIAGNOSTIC_DELAY_MS = 2000;

    /**
     * Common sink for every catch block below. It swallows failures of the logger itself, so a
     * diagnostic failure never propagates into WebView callbacks.
     */
    public void logError(String scene, Throwable throwable) {
        try {
            MonitorLogger.error("WebView monitor " + nonNull(scene), throwable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replays records persisted by WebViewMonitorStore. Without consent, records not flagged
     * preRequestAllowed are skipped. Pre-allowed records with a successful attempt only flush
     * Sentry, and other pre-allowed ones are sent after forcing Sentry on. With consent, each
     * record is sent whenever Sentry is enabled. Only a consented send with a valid id marks the
     * record reported.
     */
    public void reportPendingRecords() {
        try {
            // Consent is read once, so every record in this pass is judged by the same state even
            // if consent changes midway.
            boolean privacyAgreed = activity.isPrivacyAgreed();
            // The application context is used rather than the activity, so store access does not
            // depend on this activity's lifecycle.
            List<WebViewMonitorStore.MonitorRecord> records = WebViewMonitorStore.listRecords(activity.getApplicationContext());
            for (WebViewMonitorStore.MonitorRecord record : records) {
                // A per-record try keeps one broken record from stopping the replay of the
                // remaining ones.
                try {
                    if (record == null) continue;
                    if (!privacyAgreed && !record.preRequestAllowed) continue;
                    // Already delivered before consent, so it is not sent again. Sentry is still
                    // switched on and flushed so any queued events go out, and the record stays
                    // unreported.
                    if (!privacyAgreed && record.preRequestAllowed && WebViewMonitorStore.hasSuccessfulAttempt(record)) {
                        ensureSentryEnabled();
                        flushSentry();
                        continue;
                    }
                    // A pre-allowed record may be sent before consent, so Sentry setup is forced
                    // here. Consented records rely on Sentry already being enabled.
                    if (!privacyAgreed && record.preRequestAllowed) {
                        ensureSentryEnabled();
                    }
                    // When Sentry is still off, the record is left untouched, without even an
                    // attempt mark, so a later pass can try again.
                    if (!isSentryEnabled()) continue;
                    // With consent, a record detected before consent is renamed to the
                    // post-privacy diagnostic by getPendingEventName.
                    String eventName = getPendingEventName(record, privacyAgreed);
                    String sentryEventId = capturePendingRecords(record, privacyAgreed, eventName);
                    // The attempt is recorded even when the id is empty, so the store holds the
                    // failure too.
                    WebViewMonitorStore.markAttempt(record, eventName, sentryEventId, privacyAgreed);
                    // A send before consent is only marked attempted, never reported. A later pass
                    // with consent can still pick the record up under the post-privacy name.
                    if (hasSentryId(sentryEventId) && privacyAgreed) {
                        WebViewMonitorStore.markReported(record, sentryEventId);
                        // If the in-memory pending report uses this same record, it is cancelled
                        // so the delayed runnable cannot send it a second time.
                        clearSamePendingRecord(record);
                    }
                } catch (Throwable throwable) {
                    logError("report pending record item failed", throwable);
                }
            }
        } catch (Throwable throwable) {
            logError("report pending records failed", throwable);
        }
    }

    /**
     * Breadcrumbs are added only after consent, and the message is passed unredacted.
     */
    public void addBreadcrumb(String message) {
        try {
            if (!activity.isPrivacyAgreed()) return;
            Sentry.addBreadcrumb(nonNull(message));
        } catch (Throwable throwable) {
            logError("add breadcrumb failed", throwable);
        }
    }

    /**
     * -1 stands for "no WebView" or a failed read, keeping it apart from a real progress value of
     * 0 to 100.
     */
    public int getProgress(@Nullable WebView webView) {
        try {
            return webView == null ? -1 : webView.getProgress();
        } catch (Throwable throwable) {
            logError("get webview progress failed", throwable);
            return -1;
        }
    }

    public boolean isMainFrameRequest(@Nullable WebResourceRequest request) {
        try {
            return request != null && request.isForMainFrame();
        } catch (Throwable throwable) {
            logError("check main frame failed", throwable);
            return false;
        }
    }

    /**
     * -1 when there is no error object or the read throws.
     */
    public int getResourceErrorCode(@Nullable WebResourceError error) {
        try {
            return error == null ? -1 : error.getErrorCode();
        } catch (Throwable throwable) {
            logError("get web resource error code failed", throwable);
            return -1;
        }
    }

    /**
     * Returns the status as text, e.g. "404", or "" when there is no response, so it can go
     * straight into string extras.
     */
    public String getHttpStatusCode(@Nullable WebResourceResponse response) {
        try {
            return response == null ? "" : String.valueOf(response.getStatusCode());
        } catch (Throwable throwable) {
            logError("get http status code failed", throwable);
            return "";
        }
    }

    /**
     * Returns the full URL with no redaction. Reports should use getMonitorRequestUrl, which
     * applies the consent rule.
     */
    public String getRequestUrl(@Nullable WebResourceRequest request) {
        try {
            return nonNull(request == null || request.getUrl() == null ? "" : request.getUrl().toString());
        } catch (Throwable throwable) {
            logError("get request url failed", throwable);
            return "";
        }
    }

    /**
     * Applies getMonitorUrl, so the URL is sanitized before consent and kept whole after it.
     */
    public String getMonitorRequestUrl(@Nullable WebResourceRequest request) {
        try {
            return request == null || request.getUrl() == null ? "" : getMonitorUrl(request.getUrl().toString());
        } catch (Throwable throwable) {
            logError("get monitor request url failed", throwable);
            return "";
        }
    }

    public String getResourceErrorDescription(@Nullable WebResourceError error) {
        try {
            return nonNull(error == null || error.getDescription() == null ? "" : error.getDescription().toString());
        } catch (Throwable throwable) {
            logError("get web resource error description failed", throwable);
            return "";
        }
    }

    /**
     * Before consent this returns "" rather than a sanitized URL. That makes it stricter than
     * getMonitorUrl, which still keeps scheme, host and path.
     */
    public String getMonitorWebViewUrl(@Nullable WebView webView) {
        try {
            if (!activity.isPrivacyAgreed()) return "";
            return getUrl(webView);
        } catch (Throwable throwable) {
            logError("get monitor webview url failed", throwable);
            return "";
        }
    }

    public String getMonitorUrl(@Nullable String url) {
        try {
            return activity.isPrivacyAgreed() ? nonNull(url) : sanitizeUrl(url);
        } catch (Throwable throwable) {
            logError("monitor url failed", throwable);
            return "";
        }
    }

    public String getUrl(@Nullable WebView webView) {
        try {
            return nonNull(webView == null ? "" : webView.getUrl());
        } catch (Throwable throwable) {
            logError("get webview url failed", throwable);
            return "";
        }
    }

    /**
     * Line breaks become spaces so every log entry stays on one line. Text is then capped at 500
     * characters, so a 620-character message keeps its first 500.
     */
    public String truncateText(@Nullable String value) {
        try {
            String text = nonNull(value).replace('\n', ' ').replace('\r', ' ');
            return text.length() > 500 ? text.substring(0, 500) : text;
        } catch (Throwable throwable) {
            logError("monitor text failed", throwable);
            return "";
        }
    }

    /**
     * Turns a JS console message into a log entry. Before consent the source URL is sanitized and
     * the text is replaced by its length. For example, "hello" is logged as message_redacted=true,
     * message_length=5.
     */
    public void appendConsoleLog(@Nullable ConsoleMessage consoleMessage) {
        try {
            if (consoleMessage == null) return;
            String message = nonNull(consoleMessage.message());
            // A null level is written as an empty level, so the entry keeps its fixed field
            // layout.
            String content = "level=" + (consoleMessage.messageLevel() == null ? "" : consoleMessage.messageLevel().name())
                    + ", line=" + consoleMessage.lineNumber()
                    + ", source=" + getMonitorUrl(consoleMessage.sourceId())
                    + (activity.isPrivacyAgreed() ? ", message=" + truncateText(message) : ", message_redacted=true, message_length=" + message.length());
            appendLog("console", content);
        } catch (Throwable throwable) {
            logError("append console log failed", throwable);
        }
    }

    /**
     * Each entry holds wall-clock millis, elapsedRealtime, the type and the content, with type and
     * content each passed through truncateText.
     */
    public void appendLog(String type, String content) {
        try {
            String log = System.currentTimeMillis()
                    + " elapsed=" + SystemClock.elapsedRealtime()
                    + " type=" + truncateText(type)
                    + " " + truncateText(content);
            // Keep only the most recent 80 entries
            if (logs.size() >= 80) {
                logs.removeFirst();
            }
            logs.add(log);
        } catch (Throwable throwable) {
            logError("append log failed", throwable);
        }
    }

    /**
     * Falls back to the raw value, or "" for null, when unwrapping throws, so callers always get a
     * string.
     */
    public String normalizeJavascriptResult(String value) {
        try {
            return StringUtils.unwrapJsonString(value);
        } catch (Throwable throwable) {
            logError("normalize javascript result failed", throwable);
            return nonNull(value);
        }
    }

    /**
     * Entry point for monitor events. With consent, the event is captured at once with full data
     * and a fresh record. Without consent, only the two white-screen messages are scheduled for
     * the delayed report, and any other message is dropped.
     */
    public void onWebViewMessage(String message, @Nullable WebView webView, String reason) {
        try {
            if (activity.isPrivacyAgreed()) {
                // The flags mean: include privacy data, allow WebView reads, and not
                // pre-privacy-allowed. With a null existing record, a new local record is created
                // for this event.
                captureWebViewLoadMessage(message, webView, reason, true, true, false, null);
                return;
            }
            if (isWhiteScreenEvent(message)) {
                schedulePreConsentReport(message, webView, reason);
            }
        } catch (Throwable throwable) {
            logError("capture message failed: " + nonNull(message), throwable);
        }
    }

    /**
     * Body of the delayed runnable. It returns when a newer schedule or a cancellation changed the
     * token, when the report already went out, or when the activity is paused. A paused return
     * leaves reported false, so flushPendingAfterPrivacy can still send the event later.
     */
    public final void reportPendingPreConsentEvent(int token) {
        try {
            if (token != pendingToken) return;
            if (reported) return;
            if (activity.isPaused()) return;

            // Set before capturing, so a failed capture still counts as done and neither a
            // re-entry nor a flush sends the event again.
            reported = true;
            // Consent may have arrived during the delay. In that case the event is renamed to the
            // post-privacy diagnostic and sent with full data.
            boolean privacyAgreed = activity.isPrivacyAgreed();
            String message = nonNull(pendingEvent).isEmpty() ? IDENTIFY_CONFIRMED_WHITE_MESSAGE : pendingEvent;
            String reason = nonNull(pendingMessage)
                    + ", privacyAgreed=" + privacyAgreed
                    + ", delayMs=" + PRIVACY_DIAGNOSTIC_DELAY_MS
                    + ", originalEvent=" + nonNull(pendingEvent);
            // This reuses pendingRecord and allows WebView reads. With prePrivacyAllowed true and
            // no consent, captureWebViewLoadMessage forces Sentry setup before sending.
            captureWebViewLoadMessage(
                    privacyAgreed ? "[PFBoss-WebView-Monitor] post-privacy-diagnostic" : message,
                    webView,
                    reason,
                    privacyAgreed,
                    true,
                    true,
                    pendingRecord
            );
            // Releases the held WebView and record. reported and pendingToken are left as they
            // are, so no later runnable can act.
            clearPendingState();
        } catch (Throwable throwable) {
            logError("pre privacy white webview report failed", throwable);
        }
    }

    /**
     * Does nothing until consent is given. If a pre-consent report is still pending, it is sent
     * now with full data and the scheduled runnable is cancelled; the stored records are then
     * replayed.
     */
    public void flushPendingAfterPrivacy() {
        try {
            if (!activity.isPrivacyAgreed()) return;
            // No held WebView means nothing is pending in memory, so only the store replay is
            // needed.
            if (webView == null) {
                reportPendingRecords();
                return;
            }
            if (!reported) {
                reported = true;
                // Invalidates the token captured by the scheduled runnable, so it returns early
                // when it fires.
                pendingToken += 1;
                captureWebViewLoadMessage(
                        "[PFBoss-WebView-Monitor] post-privacy-diagnostic",
                        webView,
                        nonNull(pendingMessage)
                                + ", privacyAgreedBeforeDelayedReport=true"
                                + ", originalEvent=" + nonNull(pendingEvent),
                        true,
                        true,
                        true,
                        pendingRecord
                );
                // Clears the pending fields only after the capture has read pendingMessage,
                // pendingEvent and pendingRecord.
                clearPendingState();
            }
            // Runs after the immediate send, so the replay sees that record's fresh attempt state.
            reportPendingRecords();
        } catch (Throwable throwable) {
            logError("flush pending report after privacy failed", throwable);
        }
    }

    /**
     * Holds a pre-consent white-screen event. It stores the event in a local record at once, with
     * redacted extras and no WebView reads, then posts the delayed report through the host.
     * Nothing happens after a report has been made or when there is no host.
     */
    public final void schedulePreConsentReport(String message, @Nullable WebView webView, String reason) {
        try {
            if (reported) return;
            WebViewHost app = activity.getBridge();
            if (app == null) return;

            // Overwrites any earlier pending values. Calls at 0 s and 1 s take tokens 1 and 2; at
            // 2 s the first runnable sees 2, not 1, and returns, and the second fires at 3 s.
            this.webView = webView;
            this.pendingEvent = nonNull(message);
            this.pendingMessage = nonNull(reason);
            this.pendingRecord = createMonitorRecord(
                    nonNull(pendingEvent).isEmpty() ? IDENTIFY_CONFIRMED_WHITE_MESSAGE : pendingEvent,
                    webView,
                    nonNull(pendingMessage) + ", detectedBeforePrivacy=true",
                    false,
                    false,
                    true
            );
            // The token is copied into a final local so the lambda compares against the value from
            // this call, not the field's later value.
            int token = ++pendingToken;
            app.postDelayed(() -> reportPendingPreConsentEvent(token), PRIVACY_DIAGNOSTIC_DELAY_MS);
        } catch (Throwable throwable) {
            logError("schedule pre privacy white webview report failed", throwable);
        }
    }

    /**
     * Sends one Sentry event per log chunk of the record. It returns the comma-joined ids only
     * when every chunk produced a valid id, and "" otherwise. Live WebView, cookie and device data
     * are read only when privacy data is included or pre-privacy reads are allowed.
     */
    public final String captureWebViewMessageToSentry(
            String message,
            @Nullable WebView webView,
            String reason,
            boolean includePrivacyData,
            boolean allowPrePrivacyDataRead,
            @Nullable JSONObject extras,
            @Nullable WebViewMonitorStore.MonitorRecord record
    ) {
        try {
            if (!isSentryEnabled()) return "";

            // Single gate for every live WebView read below. When it is false, URLs, cookies and
            // derived ids are all "".
            boolean readWebView = includePrivacyData || allowPrePrivacyDataRead;
            String currentUrl = readWebView ? getUrl(webView) : "";
            String originalUrl = readWebView ? getOriginalUrl(webView) : "";
            // URLs are passed through sanitizeUrl unless privacy data is included, so query
            // strings and user info are dropped from pre-consent events.
            String safeUrl = includePrivacyData ? currentUrl : sanitizeUrl(currentUrl);
            String safeOriginalUrl = includePrivacyData ? originalUrl : sanitizeUrl(originalUrl);
            // Cookies are looked up for the current URL, or for the original URL when the current
            // one is empty.
            String cookieUrl = currentUrl == null || currentUrl.isEmpty() ? originalUrl : currentUrl;
            // getCookies checks consent again, so it returns "" unless consent is given or
            // pre-privacy reads are allowed.
            String cookie = readWebView ? getCookies(cookieUrl, allowPrePrivacyDataRead) : "";
            String spId = getCookieByName(cookie, "sp_id");
            // Takes the first name in this order that has a non-empty value. For "uid=7;
            // staff_id=3" the result is "3", because staff_id is checked before uid.
            String userId = getFirstCookieValue(cookie, "user_id", "staff_id", "passport_id", "uid");
            String passportCookie = getCookieByName(cookie, "passport");

            String searchableMessage = toSearchableMessage(message);
            String eventType = classifyEventType(message);
            long pageStartedAt = activity.getPageStartedAt();
            String pageUrl = activity.getPageUrl();
            String bootstrapState = activity.getBootstrapState();
            StringBuilder eventIdList = new StringBuilder();
            // With no record, or a record whose log yields no chunks, a null placeholder still
            // lets exactly one event be sent, with empty local log extras.
            List<WebViewMonitorStore.LogChunk> chunks = record == null ? new ArrayList<>() : WebViewMonitorStore.readLogChunks(record);
            if (chunks.isEmpty()) {
                chunks.add(null);
            }
            boolean allSent = true;
            for (WebViewMonitorStore.LogChunk chunk : chunks) {
                String chunkMessage = getLogChunkMessage(searchableMessage, chunk);
                // A one-slot array lets the scope callback hand the id back, since a lambda cannot
                // assign a local variable.
                String[] sentryEventIdHolder = {""};
                // withScope gives the callback a temporary scope, so tags and extras set for this
                // chunk do not stick to later events.
                Sentry.withScope(event -> fillMonitorEvent(
                        chunkMessage,
                        eventType,
                        includePrivacyData,
                        chunk,
                        readWebView,
                        spId,
                        userId,
                        message,
                        reason,
                        safeUrl,
                        safeOriginalUrl,
                        webView,
                        pageUrl,
                        allowPrePrivacyDataRead,
                        passportCookie,
                        pageStartedAt,
                        readWebView,
                        bootstrapState,
                        record,
                        extras,
                        sentryEventIdHolder,
                        event
                ));
                String sentryEventId = sentryEventIdHolder[0];
                if (!hasSentryId(sentryEventId)) allSent = false;
                appendEventId(eventIdList, sentryEventId);
                // Each flush may block up to 2000 ms, so a record split into n chunks can hold the
                // caller for about n×2 s.
                if (hasSentryId(sentryEventId)) flushSentry();
            }
            // Partial delivery counts as failure. If two chunks get ids and a third does not, the
            // result is "" even though two events were sent.
            return allSent ? eventIdList.toString() : "";
        } catch (Throwable throwable) {
            logError("capture webview message to sentry failed", throwable);
            return "";
        }
    }

    /**
     * Collects the same context fields that fillMonitorEvent writes, but into a JSONObject stored
     * with a local record and attached as local_record_extras. If a read throws, the object keeps
     * the keys written so far.
     */
    public final JSONObject buildMonitorExtras(
            @Nullable WebView webView,
            String reason,
            boolean includePrivacyData,
            boolean allowPrePrivacyDataRead
    ) {
        JSONObject extras = new JSONObject();
        // Same gate as in captureWebViewMessageToSentry. With neither flag set, URLs, cookies,
        // title and device state all come out as "".
        boolean readWebView = includePrivacyData || allowPrePrivacyDataRead;
        try {
            String currentUrl = readWebView ? getUrl(webView) : "";
            String originalUrl = readWebView ? getOriginalUrl(webView) : "";
            String safeUrl = includePrivacyData ? currentUrl : sanitizeUrl(currentUrl);
            String safeOriginalUrl = includePrivacyData ? originalUrl : sanitizeUrl(originalUrl);
            String cookieUrl = currentUrl == null || currentUrl.isEmpty() ? originalUrl : currentUrl;
            String cookie = readWebView ? getCookies(cookieUrl, allowPrePrivacyDataRead) : "";
            String spId = getCookieByName(cookie, "sp_id");
            String userId = getFirstCookieValue(cookie, "user_id", "staff_id", "passport_id", "uid");
            String passportCookie = getCookieByName(cookie, "passport");
            long pageStartedAt = activity.getPageStartedAt();
            String pageUrl = activity.getPageUrl();
            String bootstrapState = activity.getBootstrapState();

            extras.put("reason", nonNull(reason));
            extras.put("current_url", safeUrl);
            extras.put("original_url", safeOriginalUrl);
            extras.put("current_url_host", getUrlHost(safeUrl));
            extras.put("current_url_path", getUrlPath(safeUrl));
            extras.put("progress", String.valueOf(getProgress(webView)));
            extras.put("webview_native_progress", String.valueOf(getProgress(webView)));
            extras.put("title", readWebView ? getTitle(webView) : "");
            // The page-start URL is kept whole with consent, sanitized when only pre-privacy reads
            // are allowed, and blank otherwise.
            extras.put("page_load_started_url", includePrivacyData ? nonNull(pageUrl) : readWebView ? sanitizeUrl(pageUrl) : "");
            // Marks the extras as pre-consent whenever privacy data is excluded, whatever the live
            // consent state is.
            extras.put("pre_privacy_report", String.valueOf(!includePrivacyData));
            extras.put("allow_pre_privacy_data_read", String.valueOf(allowPrePrivacyDataRead));
            extras.put("cookie_shop_id", spId);
            extras.put("cookie_user_id", userId);
            // Records only whether a passport cookie exists, never its value.
            extras.put("has_passport_cookie", String.valueOf(!passportCookie.isEmpty()));
            // -1 when no page start was recorded. Otherwise it is the age in ms on the
            // elapsedRealtime clock, e.g. a start at 10000 read at 12500 gives 2500.
            extras.put("page_load_elapsed_ms", String.valueOf(pageStartedAt == 0 ? -1 : SystemClock.elapsedRealtime() - pageStartedAt));
            extras.put("activity_created_elapsed_ms", String.valueOf(activity.getCreatedAt()));
            extras.put("bridge_create_started_elapsed_ms", String.valueOf(activity.getBridgeStartMs()));
            extras.put("bridge_created_elapsed_ms", String.valueOf(activity.getBridgeDoneMs()));
            extras.put("bridge_create_duration_ms", String.valueOf(getBridgeCreateDurationMs()));
            extras.put("new_intent_count", String.valueOf(activity.getNewIntentCount()));
            extras.put("launch_info", activity.getIntentInfo());
            extras.put("has_cache_web_file", String.valueOf(activity.hasCacheWebFile()));
            extras.put("home_error_visible", String.valueOf(activity.isOfflineViewVisible()));
            extras.put("activity_paused", String.valueOf(activity.isPaused()));
            // Device and kernel fields become "" when reads are not allowed. That keeps "not read"
            // apart from a real "false".
            extras.put("network_connected", readWebView ? String.valueOf(isNetworkConnected()) : "");
            extras.put("android_version", Build.VERSION.RELEASE);
            extras.put("kernel_state", readWebView ? getKernelStateLog() : "");
            extras.put("can_load_x5", readWebView ? getCanLoadX5() : "");
            extras.put("webview_state", readWebView ? describeWebViewState(webView) : "");
            extras.put("user_agent", readWebView ? truncateText(getUserAgent(webView)) : "");
            extras.put("memory_state", readWebView ? getMemoryState() : "");
            extras.put("web_bootstrap_state", bootstrapState);
            extras.put("web_bootstrap_state_trigger", activity.getBootstrapTrigger());
            extras.put("web_bootstrap_state_elapsed_ms", String.valueOf(activity.getBootstrapStateAt()));
            extras.put("web_bootstrap_state_age_ms", String.valueOf(getBootstrapStateAgeMs()));
            // Each web_bootstrap_* value is looked up by key in the bootstrap state text taken
            // from the activity.
            extras.put("web_bootstrap_available", getBootstrapJsonValue(bootstrapState, "available"));
            extras.put("web_bootstrap_react_mounted", getBootstrapJsonValue(bootstrapState, "reactMounted"));
            extras.put("web_bootstrap_ready_state", getBootstrapJsonValue(bootstrapState, "readyState"));
            extras.put("web_bootstrap_display_progress", getBootstrapJsonValue(bootstrapState, "displayProgress"));
            extras.put("web_bootstrap_script_progress", getBootstrapJsonValue(bootstrapState, "scriptProgress"));
            extras.put("web_bootstrap_aria_progress", getBootstrapJsonValue(bootstrapState, "ariaProgress"));
            extras.put("web_bootstrap_percent_text", getBootstrapJsonValue(bootstrapState, "percentText"));
            extras.put("web_bootstrap_text", getBootstrapJsonValue(bootstrapState, "text"));
            extras.put("web_bootstrap_retry_visible", getBootstrapJsonValue(bootstrapState, "retryVisible"));
            extras.put("web_bootstrap_started_ago_ms", getBootstrapJsonValue(bootstrapState, "startedAgoMs"));
            extras.put("web_bootstrap_root_child_count", getBootstrapJsonValue(bootstrapState, "rootChildCount"));
        } catch (Throwable throwable) {
            logError("build monitor extras failed", throwable);
        }
        return extras;
    }

    /**
     * Runs inside Sentry.withScope. Tags and extras are written to the scope before
     * captureMessage so the captured event carries them. The privacy_agreed tag reflects
     * includePrivacyData, not the live consent state.
     */
    public final void fillMonitorEvent(
            String message,
            String eventType,
            boolean includePrivacyData,
            @Nullable WebViewMonitorStore.LogChunk chunk,
            boolean readWebView,
            String spId,
            String userId,
            String rawMessage,
            String reason,
            String safeUrl,
            String safeOriginalUrl,
            @Nullable WebView webView,
            String pageUrl,
            boolean allowPrePrivacyDataRead,
            String passportCookie,
            long pageStartedAt,
            boolean readDeviceState,
            String bootstrapState,
            @Nullable WebViewMonitorStore.MonitorRecord record,
            @Nullable JSONObject extras,
            String[] sentryEventIdHolder,
            Scope event
    ) {
        event.setLevel(SentryLevel.WARNING);
        event.setTag("webview_monitor", "true");
        event.setTag("webview_monitor_key", EVENT_KEY);
        event.setTag("webview_event", message);
        event.setTag("webview_event_type", eventType);
        event.setTag("privacy_agreed", String.valueOf(includePrivacyData));
        // The chunk label tag is set only when there is a real chunk, not the null placeholder.
        if (chunk != null) event.setTag("local_log_part", chunk.label);
        // Shop and user tags are added only when WebView reads were allowed and the cookie held a
        // value, so empty cookies never become tags.
        if (readWebView && !spId.isEmpty()) {
            event.setTag("shop_id", spId);
            event.setTag("cookie_shop_id", spId);
        }
        if (readWebView && !userId.isEmpty()) {
            event.setTag("user_id", userId);
            event.setTag("cookie_user_id", userId);
        }
        event.setExtra("raw_webview_event", nonNull(rawMessage));
        event.setExtra("reason", nonNull(reason));
        event.setExtra("current_url", safeUrl);
        event.setExtra("original_url", safeOriginalUrl);
        event.setExtra("current_url_host", getUrlHost(safeUrl));
        event.setExtra("current_url_path", getUrlPath(safeUrl));
        event.setExtra("progress", String.valueOf(getProgress(webView)));
        event.setExtra("webview_native_progress", String.valueOf(getProgress(webView)));
        event.setExtra("title", readWebView ? getTitle(webView) : "");
        event.setExtra("page_load_started_url", includePrivacyData ? nonNull(pageUrl) : readWebView ? sanitizeUrl(pageUrl) : "");
        event.setExtra("pre_privacy_report", String.valueOf(!includePrivacyData));
        event.setExtra("allow_pre_privacy_data_read", String.valueOf(allowPrePrivacyDataRead));
        event.setExtra("cookie_shop_id", spId);
        event.setExtra("cookie_user_id", userId);
        event.setExtra("has_passport_cookie", String.valueOf(!passportCookie.isEmpty()));
        event.setExtra("page_load_elapsed_ms", String.valueOf(pageStartedAt == 0 ? -1 : SystemClock.elapsedRealtime() - pageStartedAt));
        event.setExtra("activity_created_elapsed_ms", String.valueOf(activity.getCreatedAt()));
        event.setExtra("bridge_create_started_elapsed_ms", String.valueOf(activity.getBridgeStartMs()));
        event.setExtra("bridge_created_elapsed_ms", String.valueOf(activity.getBridgeDoneMs()));
        event.setExtra("bridge_create_duration_ms", String.valueOf(getBridgeCreateDurationMs()));
        event.setExtra("new_intent_count", String.valueOf(activity.getNewIntentCount()));
        event.setExtra("launch_info", activity.getIntentInfo());
        event.setExtra("has_cache_web_file", String.valueOf(activity.hasCacheWebFile()));
        event.setExtra("home_error_visible", String.valueOf(activity.isOfflineViewVisible()));
        event.setExtra("activity_paused", String.valueOf(activity.isPaused()));
        // readDeviceState gates the costlier device probes, i.e. network, kernel, user agent and
        // memory, apart from the URL fields.
        event.setExtra("network_connected", readDeviceState ? String.valueOf(isNetworkConnected()) : "");
        event.setExtra("android_version", Build.VERSION.RELEASE);
        event.setExtra("kernel_state", readDeviceState ? getKernelStateLog() : "");
        event.setExtra("can_load_x5", readDeviceState ? getCanLoadX5() : "");
        event.setExtra("webview_state", readDeviceState ? describeWebViewState(webView) : "");
        event.setExtra("user_agent", readDeviceState ? truncateText(getUserAgent(webView)) : "");
        event.setExtra("memory_state", readDeviceState ? getMemoryState() : "");
        event.setExtra("web_bootstrap_state", bootstrapState);
        event.setExtra("web_bootstrap_state_trigger", activity.getBootstrapTrigger());
        event.setExtra("web_bootstrap_state_elapsed_ms", String.valueOf(activity.getBootstrapStateAt()));
        event.setExtra("web_bootstrap_state_age_ms", String.valueOf(getBootstrapStateAgeMs()));
        event.setExtra("web_bootstrap_available", getBootstrapJsonValue(bootstrapState, "available"));
        event.setExtra("web_bootstrap_react_mounted", getBootstrapJsonValue(bootstrapState, "reactMounted"));
        event.setExtra("web_bootstrap_ready_state", getBootstrapJsonValue(bootstrapState, "readyState"));
        event.setExtra("web_bootstrap_display_progress", getBootstrapJsonValue(bootstrapState, "displayProgress"));
        event.setExtra("web_bootstrap_script_progress", getBootstrapJsonValue(bootstrapState, "scriptProgress"));
        event.setExtra("web_bootstrap_aria_progress", getBootstrapJsonValue(bootstrapState, "ariaProgress"));
        event.setExtra("web_bootstrap_percent_text", getBootstrapJsonValue(bootstrapState, "percentText"));
        event.setExtra("web_bootstrap_text", getBootstrapJsonValue(bootstrapState, "text"));
        event.setExtra("web_bootstrap_retry_visible", getBootstrapJsonValue(bootstrapState, "retryVisible"));
        event.setExtra("web_bootstrap_started_ago_ms", getBootstrapJsonValue(bootstrapState, "startedAgoMs"));
        event.setExtra("web_bootstrap_root_child_count", getBootstrapJsonValue(bootstrapState, "rootChildCount"));
        // Local-file details are attached only when a record exists. Each field has a fixed
        // default for the null-chunk placeholder.
        if (record != null) {
            event.setExtra("local_log_path", record.logFile == null ? "" : record.logFile.getAbsolutePath());
            event.setExtra("local_manifest_path", record.manifestFile == null ? "" : record.manifestFile.getAbsolutePath());
            event.setExtra("local_report_id", nonNull(record.id));
            event.setExtra("local_log_part", chunk == null ? "" : chunk.label);
            event.setExtra("local_log_total_chars", chunk == null ? "0" : String.valueOf(chunk.totalLength));
            event.setExtra("local_log_split", chunk == null ? "false" : String.valueOf(chunk.truncated));
            event.setExtra("local_log", chunk == null ? "" : chunk.content);
        }
        if (extras != null) {
            event.setExtra("local_record_extras", extras.toString());
        }
        // Captured inside the withScope callback, so the tags and extras above apply only to this
        // event.
        SentryId sentryId = Sentry.captureMessage(message, SentryLevel.WARNING);
        // A null id becomes "", which hasSentryId treats as "not sent".
        sentryEventIdHolder[0] = sentryId == null ? "" : sentryId.toString();
    }

    /**
     * Builds an event for a stored record without reading any live WebView, cookie or device
     * state; all context comes from the record and the chunk. The pending_local_report tag sets
     * these replays apart from live captures.
     */
    public final void fillLocalRecordEvent(
            String message,
            String eventType,
            boolean includePrivacyData,
            @Nullable WebViewMonitorStore.LogChunk chunk,
            String originalEvent,
            WebViewMonitorStore.MonitorRecord record,
            String[] sentryEventIdHolder,
            Scope event
    ) {
        event.setLevel(SentryLevel.WARNING);
        event.setTag("webview_monitor", "true");
        event.setTag("webview_monitor_key", EVENT_KEY);
        event.setTag("webview_event", message);
        event.setTag("webview_event_type", eventType);
        event.setTag("pending_local_report", "true");
        event.setTag("privacy_agreed", String.valueOf(includePrivacyData));
        if (chunk != null) event.setTag("local_log_part", chunk.label);
        // raw_webview_event holds the name chosen for this replay, which may be the post-privacy
        // rename. original_webview_event keeps the name stored at detection.
        event.setExtra("raw_webview_event", nonNull(originalEvent));
        event.setExtra("original_webview_event", nonNull(record.eventName));
        event.setExtra("reason", nonNull(record.reason));
        event.setExtra("privacy_agreed_at_detection", String.valueOf(record.privacyAgreedAtDetection));
        event.setExtra("pre_privacy_allowed", String.valueOf(record.preRequestAllowed));
        event.setExtra("local_report_id", nonNull(record.id));
        event.setExtra("local_log_path", record.logFile == null ? "" : record.logFile.getAbsolutePath());
        event.setExtra("local_manifest_path", record.manifestFile == null ? "" : record.manifestFile.getAbsolutePath());
        event.setExtra("local_log_part", chunk == null ? "" : chunk.label);
        event.setExtra("local_log_total_chars", chunk == null ? "0" : String.valueOf(chunk.totalLength));
        event.setExtra("local_log_split", chunk == null ? "false" : String.valueOf(chunk.truncated));
        event.setExtra("local_log", chunk == null ? "" : chunk.content);
        SentryId sentryId = Sentry.captureMessage(message, SentryLevel.WARNING);
        sentryEventIdHolder[0] = sentryId == null ? "" : sentryId.toString();
    }

    /**
     * Replay counterpart of captureWebViewMessageToSentry. It returns "" when Sentry is off or
     * there is no record, and it uses the same rule that every chunk must get an id.
     */
    public final String capturePendingRecords(
            @Nullable WebViewMonitorStore.MonitorRecord record,
            boolean includePrivacyData,
            String eventName
    ) {
        try {
            if (!isSentryEnabled() || record == null) return "";
            String message = toSearchableMessage(eventName);
            String eventType = classifyEventType(eventName);
            List<WebViewMonitorStore.LogChunk> chunks = WebViewMonitorStore.readLogChunks(record);
            // A record with no log chunks is still sent as one event, with empty local log extras.
            if (chunks.isEmpty()) chunks.add(null);

            StringBuilder eventIdList = new StringBuilder();
            boolean allSent = true;
            for (WebViewMonitorStore.LogChunk chunk : chunks) {
                String chunkMessage = getLogChunkMessage(message, chunk);
                String[] sentryEventIdHolder = {""};
                Sentry.withScope(event -> fillLocalRecordEvent(
                        chunkMessage,
                        eventType,
                        includePrivacyData,
                        chunk,
                        eventName,
                        record,
                        sentryEventIdHolder,
                        event
                ));
                String sentryEventId = sentryEventIdHolder[0];
                if (!hasSentryId(sentryEventId)) allSent = false;
                appendEventId(eventIdList, sentryEventId);
                if (hasSentryId(sentryEventId)) flushSentry();
            }
            return allSent ? eventIdList.toString() : "";
        } catch (Throwable throwable) {
            logError("capture pending record failed", throwable);
            return "";
        }
    }

    /**
     * Builds fresh extras, snapshots the in-memory log and asks the store to persist both with the
     * event. It returns the new record, or null when the store returns none or anything throws.
     */
    public final WebViewMonitorStore.MonitorRecord createMonitorRecord(
            String eventName,
            @Nullable WebView webView,
            String reason,
            boolean includePrivacyData,
            boolean allowPrePrivacyDataRead,
            boolean prePrivacyAllowed
    ) {
        try {
            JSONObject extras = buildMonitorExtras(webView, reason, includePrivacyData, allowPrePrivacyDataRead);
            WebViewMonitorStore.MonitorRecord record = WebViewMonitorStore.createRecord(
                    activity.getApplicationContext(),
                    nonNull(eventName),
                    nonNull(reason),
                    includePrivacyData,
                    prePrivacyAllowed,
                    getLogSnapshot(),
                    extras
            );
            if (record != null) {
                // Written after the snapshot, so this creation line shows up in later records but
                // not in this record's own log.
                appendLog(
                        "local_record_created",
                        "id=" + nonNull(record.id) + ", prePrivacyAllowed=" + prePrivacyAllowed
                                + ", manifest=" + record.manifestFile.getAbsolutePath()
                );
            }
            return record;
        } catch (Throwable throwable) {
            logError("create webview monitor record failed", throwable);
            return null;
        }
    }

    /**
     * Main capture path. It builds extras, reuses or creates a record, optionally forces Sentry
     * on, notes the attempt in the record's log, sends, then marks the attempt. The record is
     * marked reported only for a successful send that included privacy data. It returns true when
     * a valid id came back.
     */
    public final boolean captureWebViewLoadMessage(String message, @Nullable WebView webView, String reason, boolean includePrivacyData, boolean allowPrePrivacyDataRead, boolean prePrivacyAllowed, @Nullable WebViewMonitorStore.MonitorRecord existingRecord) {
        try {
            // Extras are rebuilt even when an existing record is passed. The sent event then
            // reflects state at send time, while the record keeps the state from detection.
            JSONObject extras = buildMonitorExtras(webView, reason, includePrivacyData, allowPrePrivacyDataRead);
            WebViewMonitorStore.MonitorRecord record = existingRecord != null
                    ? existingRecord
                    : createMonitorRecord(message, webView, reason, includePrivacyData, allowPrePrivacyDataRead, prePrivacyAllowed);
            // A pre-consent event that is allowed out needs Sentry running, so setup is forced
            // through the activity.
            if (!includePrivacyData && prePrivacyAllowed) {
                ensureSentryEnabled();
            }
            if (record != null) {
                // The Sentry state is logged into the record before the send, so a failed attempt
                // can be diagnosed from the local file.
                WebViewMonitorStore.appendLog(
                        record,
                        "capture_attempt includePrivacyData=" + includePrivacyData
                                + " prePrivacyAllowed=" + prePrivacyAllowed
                                + " sentryEnabled=" + isSentryEnabled()
                                + " extrasReady=" + (extras != null)
                );
            }
            String sentryEventId = captureWebViewMessageToSentry(
                    message,
                    webView,
                    reason,
                    includePrivacyData,
                    allowPrePrivacyDataRead,
                    extras,
                    record
            );
            boolean sentToSentry = hasSentryId(sentryEventId);
            if (record != null) {
                WebViewMonitorStore.markAttempt(record, message, sentryEventId, includePrivacyData);
            }
            // A send made before consent is left unreported, so it stays eligible for a consented
            // replay.
            if (sentToSentry && includePrivacyData && record != null) {
                WebViewMonitorStore.markReported(record, sentryEventId);
            }
            return sentToSentry;
        } catch (Throwable throwable) {
            logError("capture webview load message safely failed", throwable);
            return false;
        }
    }

    /**
     * Triggers the activity's extra setup only when Sentry is disabled, then reports whether that
     * turned it on.
     */
    public final boolean ensureSentryEnabled() {
        try {
            if (isSentryEnabled()) return true;
            activity.onExtraSetup();
            return isSentryEnabled();
        } catch (Throwable throwable) {
            logError("ensure sentry enabled for webview monitor failed", throwable);
            return false;
        }
    }

    public final boolean isSentryEnabled() {
        try {
            return Sentry.isEnabled();
        } catch (Throwable throwable) {
            logError("check sentry enabled failed", throwable);
            return false;
        }
    }

    /**
     * Invalid ids are skipped and valid ones joined with commas. Adding "a" and then "b" gives
     * "a,b".
     */
    public final void appendEventId(StringBuilder eventIdList, String eventId) {
        try {
            if (eventIdList == null || !hasSentryId(eventId)) return;
            if (eventIdList.length() > 0) eventIdList.append(",");
            eventIdList.append(eventId);
        } catch (Throwable throwable) {
            logError("append sentry event id failed", throwable);
        }
    }

    /**
     * Null, empty and the all-zero id string all count as "no event sent".
     */
    public final boolean hasSentryId(@Nullable String eventId) {
        String value = nonNull(eventId);
        return !value.isEmpty() && !"00000000000000000000000000000000".equals(value);
    }

    /**
     * Matches by record id. On a match the in-memory report is marked done and its token
     * invalidated, so the scheduled runnable cannot resend a record that replay already reported.
     */
    public final void clearSamePendingRecord(@Nullable WebViewMonitorStore.MonitorRecord reportedRecord) {
        try {
            if (reportedRecord == null || pendingRecord == null) return;
            if (!nonNull(reportedRecord.id).equals(nonNull(pendingRecord.id))) return;
            reported = true;
            pendingToken += 1;
            clearPendingState();
        } catch (Throwable throwable) {
            logError("clear same pending record failed", throwable);
        }
    }

    /**
     * Blocks for up to 2000 ms while queued events are delivered, and is skipped when Sentry is
     * disabled.
     */
    public final void flushSentry() {
        try {
            if (isSentryEnabled()) Sentry.flush(2000);
        } catch (Throwable throwable) {
            logError("flush sentry failed", throwable);
        }
    }

    /**
     * Corrupted records keep their name. A pre-allowed record detected before consent and now sent
     * with consent becomes the post-privacy diagnostic; any other record keeps its stored name,
     * and a null record becomes unknown.
     */
    public final String getPendingEventName(@Nullable WebViewMonitorStore.MonitorRecord record, boolean includePrivacyData) {
        if (record == null) return "[PFBoss-WebView-Monitor] unknown";
        try {
            String eventName = nonNull(record.eventName);
            if ("[PFBoss-WebView-Monitor] local-record-corrupted".equals(eventName)) return eventName;
            if (includePrivacyData && record.preRequestAllowed && !record.privacyAgreedAtDetection) {
                return "[PFBoss-WebView-Monitor] post-privacy-diagnostic";
            }
            return eventName;
        } catch (Throwable throwable) {
            logError("get pending report event name failed", throwable);
            return "[PFBoss-WebView-Monitor] unknown";
        }
    }

    /**
     * The chunk label is appended only when the log was split, e.g. base "X" with label "a" gives
     * "X log-a". That lets the parts of one record be told apart.
     */
    public final String getLogChunkMessage(String baseMessage, @Nullable WebViewMonitorStore.LogChunk chunk) {
        try {
            if (chunk == null || !chunk.truncated) return nonNull(baseMessage);
            return nonNull(baseMessage) + " log-" + nonNull(chunk.label);
        } catch (Throwable throwable) {
            logError("get log chunk message failed", throwable);
            return nonNull(baseMessage);
        }
    }

    /**
     * Exact, case-sensitive match against the two white-screen messages; prefixes and variants do
     * not count.
     */
    public final boolean isWhiteScreenEvent(String message) {
        return IDENTIFY_CONFIRMED_WHITE_MESSAGE.equals(message)
                || IDENTIFY_EARLY_WHITE_MESSAGE.equals(message);
    }

    /**
     * Normalizes messages to the monitor prefix so events group under a few titles. Prefixed
     * messages pass through unchanged. A recognized type becomes the prefix plus the dashed type,
     * so "Load timeout after 15s" gives the load-timeout title. Other text is truncated behind the
     * prefix, and empty text becomes unknown.
     */
    public final String toSearchableMessage(String value) {
        try {
            String message = nonNull(value);
            if (message.startsWith("[PFBoss-WebView-Monitor] ")) return message;
            String eventType = classifyEventType(message);
            if (!"unknown".equals(eventType)) {
                return "[PFBoss-WebView-Monitor] " + eventType.replace('_', '-');
            }
            return message.isEmpty() ? "[PFBoss-WebView-Monitor] unknown" : "[PFBoss-WebView-Monitor] " + truncateText(message);
        } catch (Throwable throwable) {
            logError("get searchable message failed", throwable);
            return "[PFBoss-WebView-Monitor] unknown";
        }
    }

    /**
     * Lowercases the message (default locale), then the first matching check wins. A message
     * holding both "startup-timeout" and "early-white" is classed startup_timeout, and "white
     * webview" alone counts as confirmed_white.
     */
    public final String classifyEventType(String message) {
        try {
            String event = nonNull(message).toLowerCase();
            if (event.contains("startup-timeout") || event.contains("startup timeout")) return "startup_timeout";
            if (event.contains("load-timeout") || event.contains("load timeout")) return "load_timeout";
            if (event.contains("main-frame-http-error") || event.contains("main frame http error")) return "main_frame_http_error";
            if (event.contains("main-frame-error") || event.contains("main frame load error")) return "main_frame_error";
            if (event.contains("render-process-gone") || event.contains("render process gone")) return "render_process_gone";
            if (event.contains("early-white") || event.contains("early white")) return "early_white";
            if (event.contains("confirmed-white") || event.contains("white webview")) return "confirmed_white";
            if (event.contains("post-privacy-diagnostic")) return "post_privacy_diagnostic";
            if (event.contains("local-record-corrupted")) return "local_record_corrupted";
            return "unknown";
        } catch (Throwable throwable) {
            logError("get event type failed", throwable);
            return "unknown";
        }
    }

    /**
     * Returns "" when there is no WebView or no settings object, rather than failing.
     */
    public final String getUserAgent(@Nullable WebView webView) {
        try {
            return webView == null || webView.getSettings() == null ? "" : nonNull(webView.getSettings().getUserAgentString());
        } catch (Throwable throwable) {
            logError("get user agent failed", throwable);
            return "";
        }
    }

    public final String getOriginalUrl(@Nullable WebView webView) {
        try {
            return nonNull(webView == null ? "" : webView.getOriginalUrl());
        } catch (Throwable throwable) {
            logError("get webview original url failed", throwable);
            return "";
        }
    }

    public final String getTitle(@Nullable WebView webView) {
        try {
            return nonNull(webView == null ? "" : webView.getTitle());
        } catch (Throwable throwable) {
            logError("get webview title failed", throwable);
            return "";
        }
    }

    /**
     * Checks consent a second time, so callers that skip the readWebView gate still get "" without
     * consent or pre-privacy permission. A null or empty URL also gives "".
     */
    public final String getCookies(String url, boolean allowPrePrivacyDataRead) {
        try {
            if (!activity.isPrivacyAgreed() && !allowPrePrivacyDataRead) return "";
            return url == null || url.isEmpty() ? "" : nonNull(CookieManager.getInstance().getCookie(url));
        } catch (Throwable throwable) {
            logError("get cookie failed", throwable);
            return "";
        }
    }

    /**
     * Splits on ";", trims each pair and splits on the first "=" only, so "b=x=y" gives "x=y" for
     * key b. Names are case-sensitive, pairs without "=" are ignored and the first match wins.
     */
    public final String getCookieByName(String cookie, String key) {
        if (cookie == null || cookie.isEmpty()) return "";
        String[] parts = cookie.split(";");
        for (String part : parts) {
            String[] keyValue = part.trim().split("=", 2);
            if (keyValue.length == 2 && key.equals(keyValue[0])) return keyValue[1];
        }
        return "";
    }

    /**
     * A null key array or no match gives "".
     */
    public final String getFirstCookieValue(String cookie, String... keys) {
        try {
            if (keys == null) return "";
            for (String key : keys) {
                String value = getCookieByName(cookie, key);
                if (!value.isEmpty()) return value;
            }
            return "";
        } catch (Throwable throwable) {
            logError("get first cookie value failed", throwable);
            return "";
        }
    }

    /**
     * Returns "" for empty input or a URL with no host.
     */
    public final String getUrlHost(String url) {
        try {
            if (url == null || url.isEmpty()) return "";
            return nonNull(Uri.parse(url).getHost());
        } catch (Throwable throwable) {
            logError("get url host failed", throwable);
            return "";
        }
    }

    /**
     * Returns the decoded path, or "" when the URL has none.
     */
    public final String getUrlPath(String url) {
        try {
            if (url == null || url.isEmpty()) return "";
            return nonNull(Uri.parse(url).getPath());
        } catch (Throwable throwable) {
            logError("get url path failed", throwable);
            return "";
        }
    }

    /** Keeps scheme, host, port and path; drops user info, query and fragment. */
    public final String sanitizeUrl(String url) {
        try {
            if (url == null || url.isEmpty()) return "";
            Uri uri = Uri.parse(url);
            Uri.Builder builder = new Uri.Builder();
            if (uri.getScheme() != null) builder.scheme(uri.getScheme());
            String host = uri.getHost();
            if (host != null && !host.isEmpty()) {
                int port = uri.getPort();
                builder.encodedAuthority(port >= 0 ? host + ":" + port : host);
            } else if (uri.getAuthority() != null) {
                String authority = uri.getAuthority();
                int atIndex = authority.lastIndexOf('@');
                if (atIndex >= 0 && atIndex < authority.length() - 1) {
                    authority = authority.substring(atIndex + 1);
                }
                builder.encodedAuthority(authority);
            }
            // The path is copied in its encoded form. Query and fragment are never copied to the
            // builder.
            if (uri.getEncodedPath() != null) builder.encodedPath(uri.getEncodedPath());
            return nonNull(builder.build().toString());
        } catch (Throwable throwable) {
            logError("sanitize url failed", throwable);
            return "";
        }
    }

    public final boolean isNetworkConnected() {
        try {
            return NetworkUtils.isConnected(activity);
        } catch (Throwable throwable) {
            logError("check network failed", throwable);
            return false;
        }
    }

    /**
     * Joins three kernel probes. Each one returns "" on failure, so a single failing probe blanks
     * only its own field.
     */
    public String getKernelStateLog() {
        try {
            return "x5Core=" + isX5Core()
                    + ", tbsVersion=" + getTbsVersion()
                    + ", systemWebView=" + getSystemWebViewPackage();
        } catch (Throwable throwable) {
            logError("get kernel state log failed", throwable);
            return "";
        }
    }

    /**
     * "" on failure, unlike "false", which means the SDK answered no.
     */
    public final String getCanLoadX5() {
        try {
            return String.valueOf(QbSdk.canLoadX5(activity));
        } catch (Throwable throwable) {
            logError("check can load x5 failed", throwable);
            return "";
        }
    }

    public final String isX5Core() {
        try {
            return String.valueOf(QbSdk.isX5Core());
        } catch (Throwable throwable) {
            logError("check x5 core failed", throwable);
            return "";
        }
    }

    public final String getTbsVersion() {
        try {
            return String.valueOf(QbSdk.getTbsVersion(activity));
        } catch (Throwable throwable) {
            logError("get tbs version failed", throwable);
            return "";
        }
    }

    /**
     * Needs API 26 (O) for the current WebView package lookup. The result is "package/version",
     * and older devices get "".
     */
    public final String getSystemWebViewPackage() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";
            PackageInfo packageInfo = android.webkit.WebView.getCurrentWebViewPackage();
            return packageInfo == null ? "" : truncateText(packageInfo.packageName + "/" + packageInfo.versionName);
        } catch (Throwable throwable) {
            logError("get system webview package failed", throwable);
            return "";
        }
    }

    /**
     * Applies the live consent state, not the caller's flags. Before consent the URL and title are
     * blank and the original URL is sanitized.
     */
    public String describeWebViewState(@Nullable WebView webView) {
        try {
            return "webviewProgress=" + getProgress(webView)
                    + ", url=" + getMonitorWebViewUrl(webView)
                    + ", originalUrl=" + getMonitorUrl(getOriginalUrl(webView))
                    + ", title=" + (activity.isPrivacyAgreed() ? truncateText(getTitle(webView)) : "")
                    + ", x5Extension=" + hasX5Extension(webView)
                    + ", hardwareAccelerated=" + isHardwareAccelerated(webView)
                    + ", layerType=" + describeLayerType(webView);
        } catch (Throwable throwable) {
            logError("get webview state log failed", throwable);
            return "";
        }
    }

    /**
     * If the activity manager is unavailable, the system memory fields keep the MemoryInfo
     * defaults. Most sizes are in MB, but PSS comes in KB as the platform reports it.
     */
    public String getMemoryState() {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) activityManager.getMemoryInfo(memoryInfo);
            Runtime runtime = Runtime.getRuntime();
            Debug.MemoryInfo processMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(processMemoryInfo);
            return "lowMemory=" + memoryInfo.lowMemory
                    + ", availMemMb=" + bytesToMb(memoryInfo.availMem)
                    + ", thresholdMb=" + bytesToMb(memoryInfo.threshold)
                    + ", totalMemMb=" + bytesToMb(memoryInfo.totalMem)
                    + ", javaMaxMb=" + bytesToMb(runtime.maxMemory())
                    + ", javaTotalMb=" + bytesToMb(runtime.totalMemory())
                    + ", javaFreeMb=" + bytesToMb(runtime.freeMemory())
                    + ", nativeHeapAllocatedMb=" + bytesToMb(Debug.getNativeHeapAllocatedSize())
                    + ", totalPssKb=" + processMemoryInfo.getTotalPss();
        } catch (Throwable throwable) {
            logError("get memory state failed", throwable);
            return "";
        }
    }

    /**
     * Integer division rounds down, so 1,572,864 bytes gives 1. Zero or negative input gives 0.
     */
    public final long bytesToMb(long bytes) {
        try {
            return bytes <= 0 ? 0 : bytes / 1024 / 1024;
        } catch (Throwable throwable) {
            logError("convert bytes failed", throwable);
            return 0;
        }
    }

    /**
     * -1 when no bootstrap state time was recorded. Otherwise it is ms since then on the
     * elapsedRealtime clock.
     */
    public final long getBootstrapStateAgeMs() {
        try {
            long bootstrapStateAt = activity.getBootstrapStateAt();
            return bootstrapStateAt <= 0 ? -1 : SystemClock.elapsedRealtime() - bootstrapStateAt;
        } catch (Throwable throwable) {
            logError("get web bootstrap state age failed", throwable);
            return -1;
        }
    }

    public final String getBootstrapJsonValue(String json, String key) {
        try {
            return StringUtils.getJsonValue(json, key);
        } catch (Throwable throwable) {
            logError("get json value failed", throwable);
            return "";
        }
    }

    /**
     * "" on failure, which keeps it apart from "false", meaning no extension was found.
     */
    public final String hasX5Extension(@Nullable WebView webView) {
        try {
            return String.valueOf(webView != null && webView.getX5WebViewExtension() != null);
        } catch (Throwable throwable) {
            logError("check x5 extension failed", throwable);
            return "";
        }
    }

    public final String isHardwareAccelerated(@Nullable WebView webView) {
        try {
            return String.valueOf(webView != null && webView.isHardwareAccelerated());
        } catch (Throwable throwable) {
            logError("check hardware accelerated failed", throwable);
            return "";
        }
    }

    /**
     * Returns the platform's numeric layer type as text, or "" when there is no WebView.
     */
    public final String describeLayerType(@Nullable WebView webView) {
        try {
            return webView == null ? "" : String.valueOf(webView.getLayerType());
        } catch (Throwable throwable) {
            logError("get layer type failed", throwable);
            return "";
        }
    }

    /**
     * -1 unless both timestamps are positive. A start at 1200 and a finish at 1450 give 250.
     */
    public final long getBridgeCreateDurationMs() {
        try {
            long bridgeCreateStart = activity.getBridgeStartMs();
            long bridgeCreatedAt = activity.getBridgeDoneMs();
            return bridgeCreateStart <= 0 || bridgeCreatedAt <= 0 ? -1 : bridgeCreatedAt - bridgeCreateStart;
        } catch (Throwable throwable) {
            logError("get bridge create duration failed", throwable);
            return -1;
        }
    }

    /**
     * The copy is what createMonitorRecord stores, so later log entries do not change a record
     * that has already been created.
     */
    public final List<String> getLogSnapshot() {
        try {
            return new ArrayList<>(logs);
        } catch (Throwable throwable) {
            logError("snapshot logs failed", throwable);
            return new ArrayList<>();
        }
    }

    /**
     * Leaves reported and pendingToken as they are; callers adjust those themselves to stop a
     * scheduled runnable.
     */
    public final void clearPendingState() {
        webView = null;
        pendingEvent = "";
        pendingMessage = "";
        pendingRecord = null;
    }

    public String nonNull(@Nullable String value) {
        return value == null ? "" : value;
    }
}
