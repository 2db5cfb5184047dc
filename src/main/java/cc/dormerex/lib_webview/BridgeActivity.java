/*
 * Hosts a web view bridge inside an activity and watches each page load for failures, timeouts and
 * near-blank rendering, sending logs, breadcrumbs and reports to a WebViewMonitor. onCreate binds
 * the offline panel and checks whether a bundled index asset exists. A caller then passes plugins
 * and server config to initializeBridge, which builds the WebViewHost with page callbacks, arms
 * the startup timeout and white-screen checks, and replays the launch intent. Each page start
 * bumps a session counter and resets per-page flags; the delayed checks posted through the bridge
 * compare against that counter or against paused, so stale checks return without effect.
 * White-screen reports may first pull a loading-state snapshot from the page through JavaScript,
 * with a 300 ms fallback.
 */
package cc.dormerex.lib_webview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

import utils.NetworkUtils;
import utils.ToastUtil;

/**
 * All mutable state is in public fields shared by the callbacks, the posted checks and the
 * lifecycle methods. The base isPrivacyAgreed returns false, so every privacy-gated path stays off
 * unless a subclass overrides it.
 */
public class BridgeActivity extends AppCompatActivity {
    /**
     * Taken when the class is first initialized, not when this activity is created. onCreate logs
     * createdAt minus this value as sinceProcessStartMs, so a later instance in the same process
     * logs a larger gap.
     */
    public static final long processStartTime = SystemClock.elapsedRealtime();

    /**
     * Built with this activity at construction, before onCreate. onCreate lets it restore saved
     * state, and createBridge adds plugins, callbacks and config before calling build.
     */
    public final WebViewHost.WebBridgeBuilder bridgeState = new WebViewHost.WebBridgeBuilder(this);
    public final WebViewMonitor monitor = new WebViewMonitor(this);

    public WebViewHost bridge;
    public WhiteScreenChecker whiteChecker = null;
    public WebViewConfig serverConfig;
    /**
     * Counts onStart calls not yet matched by onStop. The bridge is marked background only when
     * this returns to 0.
     */
    public int startedDepth = 0;
    /**
     * Handed to setPlugins in createBridge; initializeBridge replaces it just before the bridge is
     * built.
     */
    public List pendingItems = new ArrayList();
    public FrameLayout offlineView;
    public TextView messageView;
    /**
     * Set to a code string by the error callbacks and cleared on each page start. It is included
     * in the white-check log and breadcrumb.
     */
    public String errorMessage = "";
    /**
     * True only after onPageFinished sees progress at 100, and reset on each page start. The
     * timeouts and onResume read it before acting.
     */
    public boolean pageLoaded = false;
    /**
     * Whether the bundled easy/index.html asset exists. When it does, main-frame resource errors
     * never show the offline panel.
     */
    public boolean hasCacheWebFile = false;
    /**
     * Set in onPause and cleared in onResume before super. Every posted check reads it when it
     * fires.
     */
    public boolean paused = false;
    /**
     * Starts at 0 and rises once per onPageStarted, so 0 means no page has started yet;
     * checkStartupTimeout relies on this.
     */
    public int sessionId = 0;
    public long pageStartedAt = 0;
    public String pageUrl = "";
    /**
     * Allows at most one main-frame failure report per page. The first of the load timeout, legacy
     * error, resource error or HTTP error paths sets it, and onPageStarted clears it.
     */
    public boolean mainFrameErrorReported = false;
    public boolean startupTimedOut = false;
    /**
     * Increased on every early-white scheduling so that only the newest scheduled check may run.
     */
    public int checkSeq = 0;
    public boolean earlyWhiteReported = false;
    public long createdAt = 0;
    public long bridgeStartMs = 0;
    public long bridgeDoneMs = 0;
    public int newIntentCount = 0;
    public String intentInfo = "";
    /**
     * Latest page loading snapshot, the trigger that asked for it, and its elapsed-realtime
     * arrival time. Each handleBootstrapState call overwrites all three.
     */
    public String bootstrapState = "";
    public String bootstrapTrigger = "";
    public long bootstrapStateAt = 0;

    /**
     * When NetworkUtils.isConnected returns false, only a toast is shown and nothing reloads.
     * Otherwise cache, history and form data are dropped before the reload. The offline panel is
     * hidden one second later whether or not the reload succeeds; a later main-frame resource
     * error can show it again.
     */
    public final void onRefreshClicked(View view) {
        if (!NetworkUtils.isConnected(this)) {
            ToastUtil.show(this, "网络已断开，请检查连接");
            return;
        }
        WebView webView = getBridge().getWebView();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.reload();
        bridge.postDelayed(BridgeActivity.this::hideOfflineView, 1000);
    }

    public final void hideOfflineView() {
        offlineView.setVisibility(View.GONE);
    }

    /**
     * Empty hook run in onCreate after the views are bound and before the resource fetcher
     * receives its context.
     */
    public void onExtraSetup() {
    }

    /**
     * This and the one-line helpers that follow route logging and value formatting through the
     * shared monitor, so callers pass raw values and the monitor decides their final form.
     */
    public final void logEvent(String event, String message) {
        monitor.appendLog(event, message);
    }

    public final void logError(String event, Throwable throwable) {
        monitor.logError(event, throwable);
    }

    public final String sanitizeText(String text) {
        return monitor.truncateText(text);
    }

    public final String sanitizeUrl(String url) {
        return monitor.nonNull(url);
    }

    public final String sanitizeDataUrl(String url) {
        return monitor.getMonitorUrl(url);
    }

    /**
     * Read again on every call, so a subclass that starts returning true enables the gated
     * logging, timeouts and reports for later events only.
     */
    public boolean isPrivacyAgreed() {
        return false;
    }

    /**
     * Posts a one-shot check 20000 ms ahead, bound to the given session. The detail strings in
     * checkPageLoadTimeout repeat 20000 as separate literals, so they must change together with
     * this delay.
     */
    public final void schedulePageLoadTimeout(WebView webView, int sessionId) {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }
            if (bridge == null) {
                return;
            }
            int delay = 20000;
            bridge.postDelayed(() -> checkPageLoadTimeout(sessionId, webView), delay);
        } catch (Throwable throwable) {
            logError("schedule page load timeout check failed", throwable);
        }
    }

    /**
     * Reports only if the page of that session is still unfinished when the delay ends. Example: a
     * page starts as session 3 and a new navigation raises the session to 4 within 20 s, so the
     * session-3 check returns silently. A check that fires while paused is dropped, not retried.
     * Setting mainFrameErrorReported first stops later error callbacks for the same page from
     * reporting again.
     */
    public final void checkPageLoadTimeout(int sessionId, WebView webView) {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }
            if (bridge == null) {
                return;
            }
            if (paused) {
                return;
            }
            if (pageLoaded) {
                return;
            }
            if (sessionId != this.sessionId) {
                return;
            }
            if (mainFrameErrorReported) {
                return;
            }
            mainFrameErrorReported = true;
            String detail = "session=" + sessionId + ", timeoutMs=20000, memory=" + monitor.getMemoryState();
            logEvent("page_load_timeout", detail);
            reportEvent("[PFBoss-WebView-Monitor] load-timeout", webView, "timeoutMs=20000");
        } catch (Throwable throwable) {
            logError("page load timeout check failed", throwable);
        }
    }

    /**
     * Each call takes a new checkId. Example: startup schedules id 1 and a page start schedules id
     * 2 within the second, so when id 1 fires it fails the id test and only id 2 samples.
     */
    public final void scheduleEarlyWhiteCheck(WebView webView, String trigger, int sessionId) {
        try {
            if (bridge == null) {
                return;
            }
            int checkId = ++checkSeq;
            bridge.postDelayed(() -> runEarlyWhiteCheck(sessionId, checkId, trigger, webView), 1000);
        } catch (Throwable throwable) {
            logError("schedule early white check failed", throwable);
        }
    }

    /**
     * Samples the white percentage once, one second after scheduling. Only a value strictly above
     * 99.5 is reported, so exactly 99.5 is only logged, as is a null reading. Nothing runs while
     * the offline panel is visible, and earlyWhiteReported limits this to one report per page
     * start.
     */
    public final void runEarlyWhiteCheck(int sessionId, int checkId, String trigger, WebView webView) {
        try {
            if (bridge == null) {
                return;
            }
            if (whiteChecker == null) {
                return;
            }
            if (paused) {
                return;
            }
            if (sessionId != this.sessionId) {
                return;
            }
            if (checkId != checkSeq) {
                return;
            }
            if (earlyWhiteReported) {
                return;
            }
            if (offlineView != null && offlineView.getVisibility() == View.VISIBLE) {
                return;
            }
            Float whitePercent = whiteChecker.computeWhitePercent();
            logEvent("early_white_check", "trigger=" + sanitizeText(trigger) + ", whitePercent=" + whitePercent + ", delayMs=1000");
            if (whitePercent != null && whitePercent > 99.5F) {
                earlyWhiteReported = true;
                String detail = "trigger=" + sanitizeUrl(trigger) + ", whitePercent=" + whitePercent + ", delayMs=1000";
                reportEvent("[PFBoss-WebView-Monitor] early-white", webView, detail);
            }
        } catch (Throwable throwable) {
            logError("early white check failed", throwable);
        }
    }

    /**
     * Covers only the case where no page has started at all, since any onPageStarted raises
     * sessionId above 0. Example: the bridge is built and 20 s pass with sessionId still 0 and
     * pageLoaded false, so one startup-timeout report is sent and startupTimedOut blocks repeats.
     */
    public final void checkStartupTimeout(WebView webView) {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }
            if (bridge == null) {
                return;
            }
            if (paused) {
                return;
            }
            if (pageLoaded) {
                return;
            }
            if (sessionId > 0) {
                return;
            }
            if (startupTimedOut) {
                return;
            }
            startupTimedOut = true;
            String detail = "timeoutMs=20000, memory=" + monitor.getMemoryState();
            logEvent("webview_startup_timeout", detail);
            reportEvent("[PFBoss-WebView-Monitor] startup-timeout", webView, "timeoutMs=20000");
        } catch (Throwable throwable) {
            logError("webview startup timeout check failed", throwable);
        }
    }

    /**
     * Posted 50 ms after each resume. It switches the web view to a hardware layer, which onStop
     * undoes by setting no layer, then asks for focus and a redraw. Nothing changes when paused or
     * when the host activity is finishing or destroyed, so a resume followed quickly by a pause
     * leaves the layer as it was.
     */
    public final void prepareViewForCapture(WebView webView) {
        if (bridge == null) {
            return;
        }
        if (paused) {
            return;
        }
        if (bridge.getActivity().isFinishing()) {
            return;
        }
        if (bridge.getActivity().isDestroyed()) {
            return;
        }
        if (webView.getLayerType() != View.LAYER_TYPE_HARDWARE) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        webView.requestFocus();
        webView.postInvalidate();
    }

    /**
     * Sends the report once, either after the page's loading state is fetched or after 300 ms,
     * whichever comes first. The one-element array is a mutable flag shared by both lambdas:
     * captureBootstrapOnce sets it, so the slower path finds it set and does nothing. Without a
     * bridge there is nothing to post the timeout on, so the report goes out at once with no
     * snapshot.
     */
    public final void captureWithBootstrapState(String event, WebView webView, String parameters) {
        boolean[] captured = new boolean[]{false};
        Runnable capture = () -> captureBootstrapOnce(captured, event, webView, parameters);
        try {
            if (bridge == null) {
                capture.run();
                return;
            }
            // The trigger given here becomes bootstrapTrigger, in the form before_capture:
            // followed by the event name.
            refreshBootstrapState(webView, "before_capture:" + sanitizeUrl(event), capture);
            bridge.postDelayed(() -> onCaptureTimeout(captured, event, capture), 300);
        } catch (Throwable throwable) {
            logError("capture webview load message with web bootstrap state failed", throwable);
            capture.run();
        }
    }

    /**
     * The flag is set before forwarding, so even if onWebViewMessage throws, the other path will
     * not send the report a second time.
     */
    public final void captureBootstrapOnce(boolean[] captured, String event, WebView webView, String parameters) {
        try {
            if (captured[0]) {
                return;
            }
            captured[0] = true;
            monitor.onWebViewMessage(event, webView, parameters);
        } catch (Throwable throwable) {
            logError("capture with web bootstrap state failed", throwable);
        }
    }

    /**
     * Runs 300 ms after the JavaScript request. If the callback already captured, it returns;
     * otherwise it logs the timeout and sends the report without waiting longer. A snapshot that
     * arrives later still updates the bootstrap fields, but its capture call returns on the flag.
     */
    public final void onCaptureTimeout(boolean[] captured, String event, Runnable capture) {
        try {
            if (captured[0]) {
                return;
            }
            logEvent("web_bootstrap_state_timeout", "trigger=before_capture:" + sanitizeText(event) + ", timeoutMs=300");
            capture.run();
        } catch (Throwable throwable) {
            logError("web bootstrap state timeout capture failed", throwable);
        }
    }

    /**
     * Only the early-white and confirmed-white events qualify. Whether a web view exists, the
     * privacy state and the event match are passed to StringUtils.allowsWhen to decide. Any
     * exception yields false, so the report is sent directly.
     */
    public final boolean shouldRefreshBootstrapState(String event, WebView webView) {
        try {
            return StringUtils.allowsWhen(webView != null, isPrivacyAgreed(),
                    "[PFBoss-WebView-Monitor] early-white".equals(event)
                            || "[PFBoss-WebView-Monitor] confirmed-white".equals(event));
        } catch (Throwable throwable) {
            logError("check web bootstrap state refresh condition failed", throwable);
            return false;
        }
    }

    /**
     * Callback for evaluateJavascript: the returned string is normalized by the monitor and
     * truncated before it is stored. The continuation runs in its own try after that step, so a
     * failure while handling the state still lets the waiting report be sent.
     */
    public final void handleBootstrapState(String event, Runnable capture, String rawState) {
        try {
            bootstrapState = StringUtils.truncateLong(monitor.normalizeJavascriptResult(rawState));
            bootstrapTrigger = sanitizeText(event);
            bootstrapStateAt = SystemClock.elapsedRealtime();
            logEvent("web_bootstrap_state", "trigger=" + bootstrapTrigger + ", state=" + bootstrapState);
        } catch (Throwable throwable) {
            logError("handle web bootstrap state failed", throwable);
        }
        if (capture != null) {
            try {
                capture.run();
            } catch (Throwable throwable) {
                logError("run after web bootstrap state failed", throwable);
            }
        }
    }

    public final void resumeMonitor() {
        monitor.reportPendingRecords();
    }

    public final void addBreadcrumb(String message) {
        monitor.addBreadcrumb(message);
    }

    public final int getErrorCode(WebResourceError error) {
        return monitor.getResourceErrorCode(error);
    }

    public final String getErrorDescription(WebResourceError error) {
        return monitor.getResourceErrorDescription(error);
    }

    public final String summarizeResponse(WebResourceResponse response) {
        return monitor.getHttpStatusCode(response);
    }

    public final String sanitizeRequestUrl(WebResourceRequest request) {
        return monitor.getRequestUrl(request);
    }

    public final String describeRequest(WebResourceRequest request) {
        return monitor.getMonitorRequestUrl(request);
    }

    public final int getWebViewProgress(WebView webView) {
        return monitor.getProgress(webView);
    }

    public final String readViewUrl(WebView webView) {
        return monitor.getUrl(webView);
    }

    public final String readCurrentViewUrl(WebView webView) {
        return monitor.getMonitorWebViewUrl(webView);
    }

    public final boolean isMainFrameRequest(WebResourceRequest request) {
        return monitor.isMainFrameRequest(request);
    }

    /**
     * Every monitor report in this class goes through here. When a snapshot is wanted, the report
     * is handed to captureWithBootstrapState and this method returns without sending. Otherwise
     * the report is sent at once, including when the check throws.
     */
    public final void reportEvent(String event, WebView webView, String parameters) {
        try {
            if (shouldRefreshBootstrapState(event, webView)) {
                captureWithBootstrapState(event, webView, parameters);
                return;
            }
        } catch (Throwable throwable) {
            logError("prepare web bootstrap state before capture failed", throwable);
        }
        monitor.onWebViewMessage(event, webView, parameters);
    }

    /**
     * Runs the script below in the page and passes its JSON string to handleBootstrapState, which
     * then runs afterStateFetched. With no web view, or if starting the evaluation throws,
     * afterStateFetched runs immediately instead, so a waiting report is not lost. A null
     * afterStateFetched is allowed on every path.
     */
    public final void refreshBootstrapState(WebView webView, String event, Runnable afterStateFetched) {
        try {
            if (webView == null) {
                if (afterStateFetched != null) {
                    afterStateFetched.run();
                }
                return;
            }
            // Reads the loading screen's progress and DOM state from the page as JSON
            String script = "(function(){try{var d=document,w=window;var ring=d.getElementById('index-loading-ring');var percent=d.getElementById('index-loading-percent');var text=d.getElementById('index-loading-text');var retry=d.getElementById('index-loading-retry-wrap');var root=d.getElementById('root');function nodeText(n){return n?String(n.textContent||n.innerText||'').replace(/[\\r\\n]+/g,' ').slice(0,120):'';}function call(name){try{return typeof w[name]==='function'?w[name]():null;}catch(e){return 'error:'+String(e&&e.message||e);}}var displayProgress=call('__getIndexLoadingDisplayProgress');var scriptProgress=call('__getIndexLoadingScriptStageProgress');var startedAt=call('__getIndexLoadingStartedAt');if(startedAt==null&&typeof w.__indexLoadingStartedAt==='number'){startedAt=w.__indexLoadingStartedAt;}var retryVisible=false;try{retryVisible=!!(retry&&w.getComputedStyle&&w.getComputedStyle(retry).display!=='none');}catch(e){}return JSON.stringify({available:!!(ring||percent||text),reactMounted:!!(!ring&&root&&root.children&&root.children.length>0),readyState:String(d.readyState||''),displayProgress:displayProgress,scriptProgress:scriptProgress,ariaProgress:ring?ring.getAttribute('aria-valuenow'):'',percentText:nodeText(percent),text:nodeText(text),retryVisible:retryVisible,startedAgoMs:typeof startedAt==='number'?Date.now()-startedAt:null,rootChildCount:root&&root.children?root.children.length:-1});}catch(e){return JSON.stringify({error:String(e&&e.message||e)});}})()";
            // The result arrives asynchronously. The 300 ms timeout in captureWithBootstrapState
            // covers a result that does not arrive within that time.
            webView.evaluateJavascript(script, rawState -> handleBootstrapState(event, afterStateFetched, rawState));
        } catch (Throwable throwable) {
            logError("refresh web bootstrap state failed", throwable);
            if (afterStateFetched != null) {
                try {
                    afterStateFetched.run();
                } catch (Throwable fallbackError) {
                    logError("run fallback after web bootstrap state failed", fallbackError);
                }
            }
        }
    }

    public final void logConsoleMessage(ConsoleMessage consoleMessage) {
        monitor.appendConsoleLog(consoleMessage);
    }

    /**
     * Everything after super is skipped when shouldContinueCreate returns false, leaving the views
     * unbound and createdAt at 0. The bridge is not created here; initializeBridge must be called
     * afterwards, because createBridge and its callbacks use the views bound here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldContinueCreate(savedInstanceState)) {
            return;
        }
        createdAt = SystemClock.elapsedRealtime();
        intentInfo = describeIntent(getIntent());
        // Restored before the layout is set and before the bridge is built, so the builder already
        // holds the saved state when createBridge calls build.
        bridgeState.restoreState(savedInstanceState);
        setContentView(R.layout.bridge_layout_main);
        bindViews();
        onExtraSetup();
        WebResourceFetcher.getInstance().setContext(getApplicationContext());
        // Checked once per creation. It decides whether main-frame resource errors show the
        // offline panel.
        hasCacheWebFile = WebResourceUtils.assetExists(getApplicationContext(), "easy/index.html");
        String detail = "savedInstanceState=" + (savedInstanceState != null)
                + ", sinceProcessStartMs=" + (createdAt - processStartTime)
                + ", privacyAgreed=" + isPrivacyAgreed()
                + ", hasCacheWebFile=" + hasCacheWebFile
                + ", intent=" + intentInfo;
        logEvent("activity_on_create", detail);
        MonitorLogger.log("App onCreate");
    }

    /**
     * Hook that lets a subclass stop onCreate right after super.onCreate; it returns true here.
     */
    public boolean shouldContinueCreate(Bundle savedInstanceState) {
        return true;
    }

    /**
     * Expects the layout to contain all three ids. The refresh button is wired to
     * onRefreshClicked.
     */
    public final void bindViews() {
        offlineView = findViewById(R.id.home_offline);
        messageView = findViewById(R.id.message);
        findViewById(R.id.refresh).setOnClickListener(this::onRefreshClicked);
    }

    /**
     * Builds the WebViewHost from the builder with pendingItems, the page callbacks below and
     * serverConfig. It then records the build time, arms the startup timeout, creates the
     * white-screen checker, schedules a startup early-white check and replays the current intent.
     * Kernel state is queried for the start log only when privacy is agreed.
     */
    public final void createBridge() {
        MonitorLogger.log("Starting BridgeActivity");
        bridgeStartMs = SystemClock.elapsedRealtime();
        logEvent("bridge_create_start",
                "serverUrl=" + sanitizeDataUrl(serverConfig == null ? "" : serverConfig.getBaseUrl())
                        + ", privacyAgreed=" + isPrivacyAgreed()
                        + ", kernel=" + (isPrivacyAgreed() ? monitor.getKernelStateLog() : "")
                        + ", intent=" + intentInfo);
        bridge = bridgeState.setPlugins(pendingItems)
                .setCallbacks(new WebViewCallback() {
                    @Override
                    public void onPageFinished(WebView view) {
                        super.onPageFinished(view);
                        int progress = getWebViewProgress(view);
                        logEvent("page_loaded", "webviewProgress=" + progress + ", currentUrl=" + readCurrentViewUrl(view) + ", state=" + monitor.describeWebViewState(view));
                        if (view.getProgress() >= 100) {
                            pageLoaded = true;
                            if (offlineView.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            if (whiteChecker != null) {
                                whiteChecker.startCheck();
                            }
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view) {
                        super.onPageStarted(view);
                        pageLoaded = false;
                        errorMessage = "";
                        pageStartedAt = SystemClock.elapsedRealtime();
                        pageUrl = readViewUrl(view);
                        logEvent("page_started", "privacyAgreed=" + isPrivacyAgreed() + ", webviewProgress=" + getWebViewProgress(view) + ", currentUrl=" + readCurrentViewUrl(view));
                        mainFrameErrorReported = false;
                        startupTimedOut = false;
                        earlyWhiteReported = false;
                        if (messageView != null) {
                            messageView.setText("");
                        }
                        // The local shadows the field. The scheduled checks receive the value
                        // after the increment and compare it with the field when they fire.
                        int sessionId = ++BridgeActivity.this.sessionId;
                        schedulePageLoadTimeout(view, sessionId);
                        scheduleEarlyWhiteCheck(view, "pageStarted", sessionId);
                    }

                    @Override
                    public void onReceivedError(WebView view, int code, String description, String url) {
                        super.onReceivedError(view, code, description, url);
                        errorMessage = "错误代码：" + code;
                        String safeDescription = isPrivacyAgreed() ? sanitizeUrl(description) : "";
                        logEvent("received_error_legacy", "code=" + code + ", description=" + sanitizeText(safeDescription) + ", url=" + sanitizeDataUrl(url));
                        if (isPrivacyAgreed()) {
                            addBreadcrumb("errorUrl：" + sanitizeUrl(url));
                            addBreadcrumb("errorCode：" + code);
                            addBreadcrumb("errorDescription：" + safeDescription);
                            if (!mainFrameErrorReported) {
                                mainFrameErrorReported = true;
                                String detail = "code=" + code + ", description=" + safeDescription + ", failingUrl=" + sanitizeUrl(url);
                                reportEvent("[PFBoss-WebView-Monitor] main-frame-error", view, detail);
                            }
                        }
                    }

                    @Override
                    public void onReceivedResourceError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedResourceError(view, request, error);
                        int code = getErrorCode(error);
                        String description = isPrivacyAgreed() ? getErrorDescription(error) : "";
                        boolean mainFrame = isMainFrameRequest(request);
                        errorMessage = "错误代码：" + code;
                        logEvent("received_error", "mainFrame=" + mainFrame + ", code=" + code + ", description=" + sanitizeText(description) + ", url=" + describeRequest(request));
                        if (!hasCacheWebFile && mainFrame) {
                            if (messageView != null) {
                                messageView.setText(errorMessage);
                            }
                            if (offlineView != null) {
                                offlineView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (isPrivacyAgreed()) {
                            addBreadcrumb("errorUrl：" + sanitizeRequestUrl(request));
                            addBreadcrumb("errorCode：" + code);
                            addBreadcrumb("errorDescription：" + description);
                        }
                        if (mainFrame && isPrivacyAgreed() && !mainFrameErrorReported) {
                            mainFrameErrorReported = true;
                            String detail = "code=" + code + ", description=" + description;
                            reportEvent("[PFBoss-WebView-Monitor] main-frame-error", view, detail);
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        String statusCode = isPrivacyAgreed() ? summarizeResponse(errorResponse) : "";
                        logEvent("received_http_error", "mainFrame=" + isMainFrameRequest(request) + ", statusCode=" + statusCode + ", url=" + (request == null ? readCurrentViewUrl(view) : describeRequest(request)));
                        if (isPrivacyAgreed()) {
                            addBreadcrumb("errorUrl：" + (request == null ? readViewUrl(view) : sanitizeRequestUrl(request)));
                            addBreadcrumb("errorDescription：http error " + statusCode);
                        }
                        super.onReceivedHttpError(view, request, errorResponse);
                        if (isMainFrameRequest(request) && isPrivacyAgreed() && !mainFrameErrorReported) {
                            mainFrameErrorReported = true;
                            reportEvent("[PFBoss-WebView-Monitor] main-frame-http-error", view, "statusCode=" + statusCode);
                        }
                    }

                    @Override
                    public void onConsoleMessage(ConsoleMessage message) {
                        logConsoleMessage(message);
                    }

                    @Override
                    public void onRenderProcessGone(WebView view, boolean didCrash) {
                        logEvent("render_process_gone", "didCrash=" + didCrash + ", webviewProgress=" + getWebViewProgress(view) + ", currentUrl=" + readCurrentViewUrl(view) + ", state=" + monitor.describeWebViewState(view) + ", memory=" + (isPrivacyAgreed() ? monitor.getMemoryState() : ""));
                        addBreadcrumb("renderProcessGone didCrash=" + didCrash);
                        if (didCrash && isPrivacyAgreed()) {
                            reportEvent("[PFBoss-WebView-Monitor] render-process-gone", view, "didCrash=" + didCrash);
                        }
                    }

                    @Override
                    public void onRenderProcessRecovered(WebView view, boolean didCrash, String strategy, boolean recreated, String error) {
                        String detail = "didCrash=" + didCrash
                                + ", action=" + sanitizeText(strategy)
                                + ", success=" + recreated
                                + ", error=" + sanitizeText(error)
                                + ", state=" + monitor.describeWebViewState(view);
                        logEvent("render_process_recovery", detail);
                    }

                })
                .setServerConfig(serverConfig).build();
        bridgeDoneMs = SystemClock.elapsedRealtime();
        String createDetail = "durationMs=" + (bridgeDoneMs - bridgeStartMs)
                + ", state=" + monitor.describeWebViewState(bridge == null ? null : bridge.getWebView());
        logEvent("bridge_create_done", createDetail);
        scheduleStartupTimeout();
        // Keeps recent white readings across invocations of the callback below for this bridge; it
        // is created with 2.
        RecentValues whiteScreenStats = new RecentValues(2);
        // A reading above 99.5 is reported as confirmed-white only when the stats are both full
        // and all equal. Otherwise the checker is started again for another reading, so a single
        // high reading never reports on its own. Readings at or below 99.5 neither report nor
        // restart the checker, which ends the loop until the next startCheck.
        whiteChecker = new WhiteScreenChecker(bridge, whitePercent -> {
            try {
                whiteScreenStats.add(whitePercent);
                MonitorLogger.log("白屏率：" + whitePercent);
                String detail = "whitePercent=" + whitePercent
                        + ", full=" + whiteScreenStats.isFull()
                        + ", allEqual=" + whiteScreenStats.allEqual()
                        + ", errorMessage=" + sanitizeText(errorMessage);
                logEvent("white_check", detail);
                addBreadcrumb("白屏率：" + whitePercent + "，错误消息：" + errorMessage);
                if (whitePercent > 99.5F) {
                    if (whiteScreenStats.isFull() && whiteScreenStats.allEqual()) {
                        reportEvent("[PFBoss-WebView-Monitor] confirmed-white", bridge == null ? null : bridge.getWebView(), "whitePercent=" + whitePercent);
                    } else if (whiteChecker != null) {
                        whiteChecker.startCheck();
                    }
                }
            } catch (Throwable throwable) {
                logError("white check callback failed", throwable);
            }
        });
        // Bound to the session as it stands now. A page start within the next second supersedes it
        // on both the session and the check id.
        scheduleEarlyWhiteCheck(bridge != null ? bridge.getWebView() : null, "startup", sessionId);
        // Delivers the launch intent to the new bridge, which onCreate could not do while bridge
        // was null. It also counts toward newIntentCount.
        onNewIntent(getIntent());
    }

    /**
     * Captures the web view when armed. The check 20000 ms later reports only if no page has
     * started and the page is not loaded.
     */
    public final void scheduleStartupTimeout() {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }
            if (bridge == null) {
                return;
            }
            WebView webView = bridge.getWebView();
            bridge.postDelayed(() -> checkStartupTimeout(webView), 20000);
        } catch (Throwable throwable) {
            logError("schedule webview startup timeout check failed", throwable);
        }
    }

    /**
     * Builds a one-line summary for the logs. It returns the text null for a missing intent and an
     * empty string if building fails. Reading the notification URL extra has its own try, so a
     * failure there still gives a full summary with an empty URL.
     */
    public final String describeIntent(Intent intent) {
        if (intent == null) {
            return "null";
        }
        String notificationUrl = "";
        try {
            notificationUrl = intent.getStringExtra("EXTRA_KEY_URL");
        } catch (Throwable throwable) {
            logError("get intent extra url failed", throwable);
        }
        try {
            Bundle extras = intent.getExtras();
            return "action=" + sanitizeText(intent.getAction())
                    + ", flags=" + intent.getFlags()
                    + ", data=" + sanitizeDataUrl(intent.getDataString())
                    + ", hasData=" + (intent.getData() != null)
                    + ", hasExtras=" + (extras != null && !extras.isEmpty())
                    + ", extraKeys=" + describeExtraKeys(extras)
                    + ", fromNotification=" + (notificationUrl != null && !notificationUrl.isEmpty())
                    + ", notificationUrl=" + sanitizeDataUrl(notificationUrl);
        } catch (Throwable throwable) {
            logError("build intent monitor info failed", throwable);
            return "";
        }
    }

    /**
     * Joins key names with '|' and stops once the text passes 300 characters. Example: if the
     * third key brings the length to 305, the loop appends |... and stops, so the result can run
     * somewhat past 300.
     */
    public final String describeExtraKeys(Bundle extras) {
        try {
            if (extras == null || extras.isEmpty()) {
                return "";
            }
            StringBuilder keys = new StringBuilder();
            for (String key : extras.keySet()) {
                if (keys.length() > 0) {
                    keys.append('|');
                }
                keys.append(sanitizeText(key));
                if (keys.length() > 300) {
                    keys.append("|...");
                    break;
                }
            }
            return keys.toString();
        } catch (Throwable throwable) {
            logError("get intent extra keys failed", throwable);
            return "";
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntentCount++;
        intentInfo = describeIntent(intent);
        logEvent("activity_new_intent", "count=" + newIntentCount + ", bridgeReady=" + (bridge != null) + ", intent=" + intentInfo);
        if (bridge != null && intent != null) {
            bridge.onNewIntent(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MonitorLogger.log("App started" + Build.VERSION.RELEASE);
        logEvent("activity_lifecycle", "name=onStart, depthBefore=" + startedDepth + ", privacyAgreed=" + isPrivacyAgreed());
        startedDepth++;
        if (bridge == null) {
            return;
        }
        bridge.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge == null) {
            return;
        }
        bridge.onSaveInstanceState(outState);
    }

    /**
     * paused is cleared before super, so checks posted later can run. Pending monitor records are
     * reported even without a bridge. The white checker restarts only for a fully loaded page with
     * the offline panel hidden; a failure there is only printed.
     */
    @Override
    public void onResume() {
        paused = false;
        MonitorLogger.log("App resumed");
        super.onResume();
        logEvent("activity_lifecycle", "name=onResume, bridgeReady=" + (bridge != null) + ", pageLoaded=" + pageLoaded + ", privacyAgreed=" + isPrivacyAgreed());
        resumeMonitor();
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView != null) {
            bridge.postDelayed(() -> prepareViewForCapture(webView), 50);
        }
        bridge.getForegroundState().setForeground(true);
        bridge.onResume();
        try {
            if (!pageLoaded) {
                return;
            }
            if (offlineView.getVisibility() == View.VISIBLE) {
                return;
            }
            MonitorLogger.log("App start check white");
            if (whiteChecker != null) {
                whiteChecker.startCheck();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Once paused is set, pending page-load, early-white and startup checks return when they
        // fire. Resuming does not schedule them again.
        paused = true;
        MonitorLogger.log("App paused");
        super.onPause();
        logEvent("activity_lifecycle", "name=onPause, pageLoaded=" + pageLoaded + ", privacyAgreed=" + isPrivacyAgreed());
        if (bridge == null) {
            return;
        }
        bridge.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        MonitorLogger.log("App stopped");
        logEvent("activity_lifecycle", "name=onStop, depthBefore=" + startedDepth + ", privacyAgreed=" + isPrivacyAgreed());
        // Counted down with or without a bridge, as onStart counts up. Clamped so extra onStop
        // calls cannot push the depth below zero. The bridge is marked background only when the
        // count returns to 0.
        startedDepth = Math.max(0, startedDepth - 1);
        if (bridge == null) {
            return;
        }
        if (startedDepth == 0) {
            bridge.getForegroundState().setForeground(false);
        }

        // Undoes the hardware layer that prepareViewForCapture sets after each resume.
        if (bridge.getWebView() != null && bridge.getWebView().getLayerType() != View.LAYER_TYPE_NONE) {
            bridge.getWebView().setLayerType(View.LAYER_TYPE_NONE, null);
        }
        bridge.onStop();
    }

    @Override
    public void onDestroy() {
        MonitorLogger.log("App destroyed");
        super.onDestroy();
        logEvent("activity_lifecycle", "name=onDestroy, bridgeReady=" + (bridge != null) + ", pageLoaded=" + pageLoaded + ", privacyAgreed=" + isPrivacyAgreed());
        if (whiteChecker != null) {
            whiteChecker.dispose();
        }
        if (bridge == null) {
            return;
        }
        bridge.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge == null) {
            return;
        }
        bridge.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestart() {
        MonitorLogger.log("App restarted");
        super.onRestart();
        logEvent("activity_lifecycle", "name=onRestart, privacyAgreed=" + isPrivacyAgreed());
        if (bridge == null) {
            return;
        }
        bridge.onRestart();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bridge == null) {
            return;
        }
        bridge.onDetachedFromWindow();
    }

    /**
     * Must run after onCreate has bound the views. It stores the plugin list and config that
     * createBridge reads, then builds the bridge at once. A null config gives an empty server URL
     * in the start log.
     */
    public void initializeBridge(List items, WebViewConfig config) {
        this.pendingItems = items;
        this.serverConfig = config;
        createBridge();
    }

    public void flushMonitor() {
        monitor.flushPendingAfterPrivacy();
    }

    public WebViewHost getBridge() {
        return bridge;
    }

    public boolean hasCacheWebFile() {
        return hasCacheWebFile;
    }

    /**
     * Returns false before onCreate has bound the views, since the panel is null then.
     */
    public boolean isOfflineViewVisible() {
        return offlineView != null && offlineView.getVisibility() == View.VISIBLE;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getPageStartedAt() {
        return pageStartedAt;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getBridgeStartMs() {
        return bridgeStartMs;
    }

    public long getBridgeDoneMs() {
        return bridgeDoneMs;
    }

    public int getNewIntentCount() {
        return newIntentCount;
    }

    public String getIntentInfo() {
        return intentInfo;
    }

    /**
     * Empty until the first snapshot arrives through handleBootstrapState.
     */
    public String getBootstrapState() {
        return bootstrapState;
    }

    public String getBootstrapTrigger() {
        return bootstrapTrigger;
    }

    public long getBootstrapStateAt() {
        return bootstrapStateAt;
    }
}
