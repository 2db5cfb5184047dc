/*
 * Exposes speech recognition and text-to-speech to web code through a WebView plugin bridge, with
 * two recognition paths. The proxy path (startAsrProxy and its legacy twin) drives an AsrBackend
 * recognizer and allows only one session at a time through the asrProxySessionInFlight flag. It
 * keeps per-session scene, trace id and start time, and reports each session's outcome once to the
 * backend's final-result endpoint over OkHttp. The speech* methods and speak use the Audio helper
 * instead and forward its events as listener events. Results and errors reach the page either as
 * plugin listener events or as calls to a named JavaScript function in a WebView.
 */
package cc.dormerex.lib_audio;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.asr.AsrBackend;
import cc.dormerex.lib_audio.asr.EmptyResultException;
import cc.dormerex.lib_audio.asr.RecognizeConfig;
import cc.dormerex.lib_audio.asr.SpeechRecognizer;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_audio.speak.SpeakCallback;
import cc.dormerex.lib_audio.speak.SpeakParams;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import com.tencent.smtt.sdk.WebView;

import app.permission.PermissionDialogs;
import app.permission.PermissionInfo;

import androidx.annotation.Keep;

import api.ApiClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@CapacitorPlugin(name = "Audio", permissions = {
        @Permission(
                alias = AudioCapPlugin.RECORD_AUDIO,
                strings = {Manifest.permission.RECORD_AUDIO}
        )
})
@Keep
public class AudioCapPlugin extends Plugin {
    private static final String TAG = "AudioCapPlugin";
    // Engine names sent as final_engine; finalEngineByStatus turns anything but a success into the
    // "none" value.
    private static final String ASR_FINAL_ENGINE_DOUBAO = "doubao";
    private static final String ASR_FINAL_ENGINE_NONE = "none";
    private static final String ASR_FINAL_RESULT_PATH = "/api/easy/asr/final-result";
    // Allowed final_status values; normalizedAsrFinalStatusForText picks one of them from the text
    // and error of a finished session.
    private static final String ASR_FINAL_STATUS_EMPTY = "empty";
    private static final String ASR_FINAL_STATUS_FAIL = "fail";
    private static final String ASR_FINAL_STATUS_SUCCESS = "success";
    private static final String ASR_FINAL_STATUS_TIMEOUT = "timeout";
    private static final String ASR_SOURCE_PLATFORM = "android";
    // Listener event names shared by the proxy path and the speechStart path, so the page hears
    // both through the same events but with different payload shapes.
    private static final String EVENT_ASR_BEGIN_OF_SPEECH = "onBeginOfSpeech";
    private static final String EVENT_ASR_END_OF_SPEECH = "onEndOfSpeech";
    private static final String EVENT_ASR_RESULT_OF_SPEECH = "onResultOfSpeech";
    private static final String EVENT_ASR_ERROR_OF_SPEECH = "onErrorOfSpeech";
    private static final String EVENT_ASR_VOLUME_OF_SPEECH = "onVolumeChanged";

    // Alias declared in the @CapacitorPlugin annotation above; getPermissionState and
    // requestPermissionForAlias look the microphone permission up by this string.
    public static final String RECORD_AUDIO = "RECORD_AUDIO";
    // Preference file and key that remember whether the microphone permission has been asked for
    // before, so the rationale dialog appears only on the first request.
    private static final String ASR_PERMISSION_PREFS = "audio_asr_permission";
    private static final String ASR_RECORD_AUDIO_PERMISSION_REQUESTED = "record_audio_requested";

    private Audio audio;
    private AsrBackend backendAsr;

    // Posts JavaScript callbacks onto the main looper, since recognizer callbacks may arrive on
    // other threads while web view calls are made on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Per-session context, overwritten by prepareAsrProxySessionContext at each start and read
    // when the final result is reported.
    private String asrProxyScene = "";
    private String asrProxyTraceId = "";
    private long asrProxySessionStartMs = 0L;
    // Set once the final result has been reported (or the session cancelled), so later callbacks
    // of the same session send nothing more.
    private boolean asrProxyFinalResultNotified = false;
    // Volatile, and changed only inside synchronized methods, so the check-and-set in
    // tryAcquireAsrProxySession is atomic across threads.
    private volatile boolean asrProxySessionInFlight = false;
    // Lets each start path hand errors to its own channel: listener events for startAsrProxy, a
    // JavaScript callback for the legacy path.
    public interface ErrorCallback {
        void onError(JsonParams data);
    }

    @Override
    public void load() {
        super.load();
        // The Audio helper is built from the bridge activity and serves speak and the speech*
        // methods; the proxy methods use backendAsr only.
        this.audio = new Audio(getBridge().getActivity());
        backendAsr = new AsrBackend(getContext());
        // The version is also refreshed before every recognition start, so the value set here is
        // only the initial one.
        backendAsr.setAppVersion(currentShortAppVersion());
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Clears the single-session flag before the recognizers are released, so nothing stays
        // marked as in flight.
        releaseAsrProxySession();
        if (backendAsr != null) {
            backendAsr.release();
        }
        if (this.audio != null) {
            this.audio.release();
        }
    }

    @PluginMethod
    @Keep
    public void getPermissions(PluginCall call) {
        String permType = call.getString("type");
        // The type string is used directly as a permission alias; only RECORD_AUDIO is declared
        // for this plugin.
        if (permType == null || TextUtils.isEmpty(permType)) {
            call.sendError("请传入权限类型");
            return;
        }
        // When not yet granted, the answer is deferred to getPermissionsPermissionsCallback, which
        // the permission request names as a string, so the two names must stay in step.
        if (getPermissionState(permType) != PermissionState.GRANTED) {
            requestPermissionForAlias(permType, call, "getPermissionsPermissionsCallback");
        } else {
            JsonParams ret = new JsonParams();
            ret.put("granted", true);
            call.successWithData(ret);
        }
    }

    @PermissionCallback
    @Keep
    public void getPermissionsPermissionsCallback(PluginCall call) {
        String permType = call.getString("type");
        JsonParams ret = new JsonParams();
        // Reports only whether the alias is granted after the request; a denial still resolves the
        // call, with granted false.
        ret.put("granted", getPermissionState(permType) == PermissionState.GRANTED);
        call.successWithData(ret);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void setSpeechOptions(PluginCall call) {
        // Forwards the eight options to RecognizeConfig.applyDefaults; the numeric ones are boxed
        // Integers and may be null, and the call is declared with returnType none, so nothing is
        // returned to the page.
        RecognizeConfig.applyDefaults(
                call.getString("returnType"),
                call.getString("language"),
                call.getString("accent"),
                call.getInteger("vadBos"),
                call.getInteger("vadEos"),
                call.getInteger("vadEnable"),
                call.getInteger("timeout"),
                call.getInteger("asrPtt")
        );
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void startAsrProxy(PluginCall call) {
        // Without the microphone grant, the start is deferred: the permission callback resumes it
        // through startAsrProxyWithPermission, or emits onErrorOfSpeech if the user refuses.
        if (getPermissionState(RECORD_AUDIO) != PermissionState.GRANTED) {
            requestRecordAudioPermissionForAsr(call);
            return;
        }

        startAsrProxyWithPermission(call);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void stopAsrProxy(PluginCall call) {
        // Only asks the backend to stop; the in-flight flag is cleared later, when the listener
        // gets a final result or an error.
        stopAsrProxyInternal();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void cancelAsrProxy(PluginCall call) {
        // Unlike stop, cancel clears the session at once and suppresses the final-result report.
        cancelAsrProxyInternal();
    }

    // Every branch returns true; outcomes reach the page only through dispatchLegacyAsrCallback,
    // which calls the JavaScript function named by callbackId in the given web view.
    public boolean startAsrProxyLegacy(String callbackId, WebView webView) {
        if (getPermissionState(RECORD_AUDIO) != PermissionState.GRANTED) {
            JsonParams data = buildBaiduCompatibleError("请开启麦克风权限后重试");
            dispatchLegacyAsrCallback(callbackId, webView, data);
            return true;
        }

        // A second start while a session is in flight is refused with an error callback and does
        // not touch the running session.
        if (!tryAcquireAsrProxySession()) {
            SentryLogcatAdapter.w(TAG, "startAsrProxyLegacy ignored: previous session still in flight");
            JsonParams data = buildBaiduCompatibleError("上一轮语音识别尚未结束，请稍后重试");
            dispatchLegacyAsrCallback(callbackId, webView, data);
            return true;
        }

        // The legacy path has no scene and sends no hotwords, so the report carries an empty
        // scene.
        prepareAsrProxySessionContext("");
        ErrorCallback errorCallback = data -> dispatchLegacyAsrCallback(callbackId, webView, data);
        backendAsr.setAppVersion(currentShortAppVersion());
        // The legacy listener ignores start, volume and end events and forwards only recognition
        // results and errors.
        backendAsr.startRecognition(null, asrProxyTraceId, asrProxyScene, new SpeechRecognizer.RecognizeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onVolumeChanged(int volume) {
            }

            @Override
            public void onResult(String text, boolean isLast) {
                JsonParams data = buildBaiduCompatibleResult(text, isLast);
                dispatchLegacyAsrCallback(callbackId, webView, data);
                if (isLast) {
                    // A non-empty final text gives "success" and the doubao engine; an empty one
                    // gives "empty" and the "none" engine.
                    String status = normalizedAsrFinalStatusForText(text, null);
                    notifyAsrFinalResult(
                            finalEngineByStatus(ASR_FINAL_ENGINE_DOUBAO, status),
                            status,
                            false,
                            text,
                            "",
                            ""
                    );
                    // The session is freed only after the report, so a new start cannot reset the
                    // trace id before this report uses it.
                    releaseAsrProxySession();
                }
            }

            @Override
            public void onError(Exception e) {
                // An empty final result is reported as status "empty" with error code
                // "empty_result" and the doubao engine, rather than as a failure.
                if (e instanceof EmptyResultException) {
                    SentryLogcatAdapter.i(TAG, "Legacy backend ASR returned empty final result");
                    dispatchLegacyAsrCallback(callbackId, webView, buildBaiduCompatibleError("未检测到任何语音信息，请重说"));
                    notifyAsrFinalResult("doubao", "empty", false, "", "empty_result", e.getMessage());
                    releaseAsrProxySession();
                    return;
                }
                // Falls back to a fixed message when the exception or its message is missing, so
                // the page always gets non-empty error text.
                String message = e == null || TextUtils.isEmpty(e.getMessage())
                    ? "语音识别失败，请重试"
                    : e.getMessage();
                SentryLogcatAdapter.w(TAG, "Legacy backend ASR failed: " + message);
                errorCallback.onError(buildBaiduCompatibleError(message));
                // With empty text, the status comes from the exception message: "timeout" for
                // timeout wording, otherwise "fail".
                String status = normalizedAsrFinalStatusForText("", e);
                notifyAsrFinalResult("none", status, false, "", "", message);
                releaseAsrProxySession();
            }

            @Override
            public void onEnd() {
            }
        });

        return true;
    }

    // The legacy stop and cancel share the same internals as the plugin methods, so they act on
    // whichever proxy session is running, whichever path started it.
    public void stopAsrProxyLegacy() {
        stopAsrProxyInternal();
    }

    public void cancelAsrProxyLegacy() {
        cancelAsrProxyInternal();
    }

    private void startAsrProxyWithPermission(PluginCall call) {
        // Refused starts emit onErrorOfSpeech; no call is resolved, since the method returns
        // nothing.
        if (!tryAcquireAsrProxySession()) {
            SentryLogcatAdapter.w(TAG, "startAsrProxy ignored: previous session still in flight");
            notifyListeners(
                    EVENT_ASR_ERROR_OF_SPEECH,
                    buildBaiduCompatibleError("上一轮语音识别尚未结束，请稍后重试")
            );
            return;
        }

        // The scene argument defaults to an empty string and is trimmed before it is stored and
        // sent with the session.
        prepareAsrProxySessionContext(normalizeScene(call.getString("scene", "")));
        ErrorCallback errorCallback = data -> notifyListeners(EVENT_ASR_ERROR_OF_SPEECH, data);
        JSONArray hotwordsArray = call.getArray("hotwords");
        String[] hotwords = null;
        // Hotwords are sent only when the array is non-empty; an absent or empty array passes
        // null. A non-string entry becomes its string form, and a missing one becomes "".
        if (hotwordsArray != null && hotwordsArray.length() > 0) {
            hotwords = new String[hotwordsArray.length()];
            for (int i = 0; i < hotwordsArray.length(); i++) {
                hotwords[i] = hotwordsArray.optString(i, "");
            }
        }
        backendAsr.setAppVersion(currentShortAppVersion());
        // The same session bookkeeping as the legacy path, but every listener event is forwarded
        // as a plugin event, including start, volume and end.
        backendAsr.startRecognition(hotwords, asrProxyTraceId, asrProxyScene, new SpeechRecognizer.RecognizeListener() {
            @Override
            public void onStart() {
                notifyListeners(EVENT_ASR_BEGIN_OF_SPEECH, null);
            }

            @Override
            public void onVolumeChanged(int volume) {
                JsonParams data = new JsonParams();
                data.put("volume", volume);
                notifyListeners(EVENT_ASR_VOLUME_OF_SPEECH, data);
            }

            @Override
            public void onResult(String text, boolean isLast) {
                JsonParams data = buildBaiduCompatibleResult(text, isLast);
                notifyListeners(EVENT_ASR_RESULT_OF_SPEECH, data);
                // Partial results are only forwarded; the report and the session release happen
                // once, on the last result.
                if (isLast) {
                    String status = normalizedAsrFinalStatusForText(text, null);
                    notifyAsrFinalResult(
                            finalEngineByStatus(ASR_FINAL_ENGINE_DOUBAO, status),
                            status,
                            false,
                            text,
                            "",
                            ""
                    );
                    releaseAsrProxySession();
                }
            }

            @Override
            public void onError(Exception e) {
                // The empty-result error carries only a message field, without the
                // results_recognition and origin_result fields of other errors.
                if (e instanceof EmptyResultException) {
                    SentryLogcatAdapter.i(TAG, "Backend ASR returned empty final result");
                    JsonParams emptyError = new JsonParams();
                    emptyError.putString("message", "未检测到任何语音信息，请重说");
                    notifyListeners(EVENT_ASR_ERROR_OF_SPEECH, emptyError);
                    notifyAsrFinalResult("doubao", "empty", false, "", "empty_result", e.getMessage());
                    releaseAsrProxySession();
                    return;
                }
                String message = e == null || TextUtils.isEmpty(e.getMessage())
                        ? "语音识别失败，请重试"
                        : e.getMessage();
                SentryLogcatAdapter.w(TAG, "Backend ASR failed: " + message);
                errorCallback.onError(buildBaiduCompatibleError(message));
                String status = normalizedAsrFinalStatusForText("", e);
                notifyAsrFinalResult("none", status, false, "", "", message);
                releaseAsrProxySession();
            }

            @Override
            public void onEnd() {
                notifyListeners(EVENT_ASR_END_OF_SPEECH, null);
            }
        });
    }

    private void stopAsrProxyInternal() {
        // No report is sent here; stopping is expected to make the backend deliver a last result
        // or an error through the active listener.
        backendAsr.stopRecognition();
    }

    private void cancelAsrProxyInternal() {
        // Set before the reset so that any result or error the reset provokes is not reported as
        // this session's outcome.
        asrProxyFinalResultNotified = true;
        backendAsr.reset();
        releaseAsrProxySession();
    }

    private void prepareAsrProxySessionContext(String scene) {
        // Called once per accepted start; it resets the notified flag, so each session can be
        // reported exactly once.
        asrProxyScene = scene == null ? "" : scene;
        asrProxyTraceId = buildAsrProxyTraceId();
        asrProxySessionStartMs = System.currentTimeMillis();
        asrProxyFinalResultNotified = false;
    }

    private String buildAsrProxyTraceId() {
        return "android-asr-" + UUID.randomUUID();
    }

    private String normalizeScene(String scene) {
        return scene == null ? "" : scene.trim();
    }

    private String currentShortAppVersion() {
        // Any failure while reading package info, or a null versionName, gives an empty string
        // rather than an exception.
        try {
            String packageName = getContext().getPackageName();
            String version = getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
            return version == null ? "" : version;
        } catch (Exception ignored) {
        }
        return "";
    }

    private String currentAsrClientFinishTime() {
        // A new formatter is built on each call with Locale.US and UTC, giving text like
        // yyyy-MM-ddTHH:mm:ss.SSSZ, regardless of device settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private int currentAsrSessionDurationMs() {
        // A zero start time means no session was prepared, so the duration is 0; for example, a
        // start at 1000 and a call at 3500 give 2500.
        if (asrProxySessionStartMs <= 0) {
            return 0;
        }
        long duration = System.currentTimeMillis() - asrProxySessionStartMs;
        // A clock that moved backwards would give a negative span, which is clamped to 0.
        if (duration < 0) {
            return 0;
        }
        return (int) duration;
    }

    private String normalizedAsrFinalStatusForText(String text, Exception error) {
        // Null text is treated as empty; any non-empty text counts as success, even when an error
        // is passed.
        if (!TextUtils.isEmpty(text == null ? "" : text)) {
            return ASR_FINAL_STATUS_SUCCESS;
        }
        if (error == null) {
            return ASR_FINAL_STATUS_EMPTY;
        }
        // Matching is case-insensitive: a message "Read Timed Out" lowercases to contain "timed
        // out" and yields "timeout"; a null message can only yield "fail".
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("timeout") || message.contains("timed out") || message.contains("超时")) {
            return ASR_FINAL_STATUS_TIMEOUT;
        }
        return ASR_FINAL_STATUS_FAIL;
    }

    private String finalEngineByStatus(String engine, String status) {
        // For example, ("doubao", "success") gives "doubao", while ("doubao", "empty") gives
        // "none".
        return ASR_FINAL_STATUS_SUCCESS.equalsIgnoreCase(status)
                ? engine
                : ASR_FINAL_ENGINE_NONE;
    }

    // Returns true only for the caller that moves the flag from false to true; every later caller
    // gets false until releaseAsrProxySession runs.
    private synchronized boolean tryAcquireAsrProxySession() {
        if (asrProxySessionInFlight) {
            return false;
        }
        asrProxySessionInFlight = true;
        return true;
    }

    private synchronized void releaseAsrProxySession() {
        asrProxySessionInFlight = false;
    }

    private void requestRecordAudioPermissionForAsr(PluginCall call) {
        // Read before markAsrPermissionRequested below writes the flag, so the first request sees
        // true and later ones false.
        boolean shouldShowRationale = shouldShowAsrPermissionDescription();
        // The permission name and description are placed in the call arguments before the request.
        // Failures there or in the dialog are swallowed, so the system request below still runs.
        call.getArgs().put("suppressPermissionDescription", true);
        try {
            call.getArgs().putString("permission", "\u5f55\u97f3");
            call.getArgs().putString(
                    "description",
                    "\u4e3a\u4e86\u5b9e\u73b0\u8bed\u97f3\u8bc6\u522b\u529f\u80fd\uff0c\u6211\u4eec\u9700\u8981\u83b7\u53d6\u60a8\u7684\u5f55\u97f3\u6743\u9650\uff0c\u8bf7\u60a8\u6388\u6743\u3002"
            );
            // The app's own rationale dialog is shown only when the permission has never been
            // requested before.
            if (shouldShowRationale) {
                PermissionDialogs.showRationaleDialog(
                        getActivity(),
                        new PermissionInfo(
                                "\u5f55\u97f3",
                                "\u4e3a\u4e86\u5b9e\u73b0\u8bed\u97f3\u8bc6\u522b\u529f\u80fd\uff0c\u6211\u4eec\u9700\u8981\u83b7\u53d6\u60a8\u7684\u5f55\u97f3\u6743\u9650\uff0c\u8bf7\u60a8\u6388\u6743\u3002"
                        )
                );
            }
        } catch (Exception ignored) {
        }
        // Marked before the outcome is known, so a denial also stops the rationale dialog on later
        // starts.
        markAsrPermissionRequested();
        // The callback is named by string and resumes the start in
        // startAsrProxyPermissionCallback; renaming either side breaks the link.
        requestPermissionForAlias(RECORD_AUDIO, call, "startAsrProxyPermissionCallback");
    }

    private boolean shouldShowAsrPermissionDescription() {
        Context context = getContext();
        if (context == null) {
            // Without a context, the request is treated as the first one, so the rationale is
            // shown.
            return true;
        }
        return !context.getSharedPreferences(ASR_PERMISSION_PREFS, Context.MODE_PRIVATE)
                .getBoolean(ASR_RECORD_AUDIO_PERMISSION_REQUESTED, false);
    }

    private void markAsrPermissionRequested() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.getSharedPreferences(ASR_PERMISSION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ASR_RECORD_AUDIO_PERMISSION_REQUESTED, true)
                .apply();
    }

    @PermissionCallback
    @Keep
    private void startAsrProxyPermissionCallback(PluginCall call) {
        // Re-checks the grant after the request; a denial ends here with an error event and no
        // session is taken.
        if (getPermissionState(RECORD_AUDIO) != PermissionState.GRANTED) {
            notifyListeners(
                    EVENT_ASR_ERROR_OF_SPEECH,
                    buildBaiduCompatibleError("请开启麦克风权限后重试")
            );
            return;
        }
        startAsrProxyWithPermission(call);
    }

    // Builds a result shaped as results_recognition plus origin_result; for text "hi" and isLast
    // true it gives
    // {"results_recognition":["hi"],"origin_result":{"err_no":0,"result":{"word":["hi"]},"result_type":"final_result"}}.
    private JsonParams buildBaiduCompatibleResult(String text, boolean isLast) {
        JsonParams result = new JsonParams();
        try {
            JSONArray resultsArray = new JSONArray();
            resultsArray.put(text);
            result.put("results_recognition", resultsArray);

            JSONObject originResult = new JSONObject();
            originResult.put("err_no", 0);

            JSONObject wordResult = new JSONObject();
            JSONArray words = new JSONArray();
            words.put(text);
            wordResult.put("word", words);
            originResult.put("result", wordResult);
            originResult.put("result_type", isLast ? "final_result" : "partial_result");

            result.put("origin_result", originResult);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Failed to build ASR result", e);
        }
        return result;
    }

    // Error payload with an empty results_recognition array, err_no 1, and the same message in
    // both the top-level message and origin_result.err_msg.
    private JsonParams buildBaiduCompatibleError(String message) {
        JsonParams result = new JsonParams();
        try {
            result.put("results_recognition", new JSONArray());
            // An empty or null message is replaced by a fixed default text, both here and in
            // err_msg.
            result.putString("message", TextUtils.isEmpty(message) ? "语音识别失败，请重试" : message);

            JSONObject originResult = new JSONObject();
            originResult.put("err_no", 1);
            originResult.put("err_msg", TextUtils.isEmpty(message) ? "语音识别失败，请重试" : message);
            result.put("origin_result", originResult);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Failed to build ASR error result", e);
        }
        return result;
    }

    // Calls the named JavaScript function in the given web view on the main thread
    private void dispatchLegacyAsrCallback(String callbackId, WebView webView, JsonParams data) {
        // Without a callback name or a web view there is nowhere to deliver the result, so the
        // payload is dropped.
        if (TextUtils.isEmpty(callbackId) || webView == null) {
            return;
        }
        String payload = data == null ? "{}" : data.toString();
        // The JSON text is quoted as a JavaScript string literal, so the page function gets a
        // string, not an object: {"a":1} is passed as "{\"a\":1}".
        String jsStr = JSONObject.quote(payload);
        // The script has the form javascript:name(argument); the callback name is inserted
        // unquoted, so it must be a callable JavaScript expression.
        mainHandler.post(() -> webView.loadUrl(
                String.format(Locale.getDefault(), "javascript:%s(%s)", callbackId, jsStr)
        ));
    }

    // Content type for the JSON body of the final-result report.
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    // Reports the final recognition outcome of the current session to the backend, at most once per session
    private synchronized void notifyAsrFinalResult(
            String finalEngine,
            String finalStatus,
            boolean fallbackUsed,
            String finalTextPreview,
            String errorCode,
            String errorMessage
    ) {
        // A second report in the same session, or any report after a cancel, is only logged.
        if (asrProxyFinalResultNotified) {
            SentryLogcatAdapter.i(TAG, "notifyAsrFinalResult skipped, reason=already_notified, trace_id=" + asrProxyTraceId);
            return;
        }
        // Makes sure the report always carries a trace id, even if no session context was
        // prepared.
        if (TextUtils.isEmpty(asrProxyTraceId)) {
            asrProxyTraceId = buildAsrProxyTraceId();
        }
        // Marked before the base URL check, so a session with no base URL still uses up its single
        // report.
        asrProxyFinalResultNotified = true;

        String baseUrl = ApiClient.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            SentryLogcatAdapter.w(TAG, "notifyAsrFinalResult skipped, reason=empty_base_url, trace_id=" + asrProxyTraceId);
            return;
        }

        // Drops one trailing slash from the base URL before the fixed path is appended, so the
        // joined URL has a single slash.
        String url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        url += ASR_FINAL_RESULT_PATH;

        String safePreview = finalTextPreview == null ? "" : finalTextPreview;
        try {
            JSONObject payload = new JSONObject();
            payload.put("trace_id", asrProxyTraceId);
            payload.put("scene", asrProxyScene);
            payload.put("source_platform", ASR_SOURCE_PLATFORM);
            payload.put("source_app_version", currentShortAppVersion());
            payload.put("final_engine", finalEngine == null ? "" : finalEngine);
            // A null status is sent as "fail" and a null engine as "", so both fields are always
            // present.
            payload.put("final_status", finalStatus == null ? ASR_FINAL_STATUS_FAIL : finalStatus);
            payload.put("fallback_used", fallbackUsed ? 1 : 0);
            payload.put("duration_ms", currentAsrSessionDurationMs());
            payload.put("final_text_preview", safePreview);
            // text_len is the Java string length of the preview in UTF-16 units, which for Chinese
            // text equals the character count.
            payload.put("text_len", safePreview.length());
            payload.put("client_finish_time", currentAsrClientFinishTime());
            if (!TextUtils.isEmpty(errorCode)) {
                payload.put("error_code", errorCode);
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                payload.put("error_message", errorMessage);
            }

            RequestBody body = RequestBody.create(payload.toString(), JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            SentryLogcatAdapter.i(
                    TAG,
                    "notifyAsrFinalResult sent, trace_id=" + asrProxyTraceId
                            + ", scene=" + asrProxyScene
                            + ", final_engine=" + finalEngine
                            + ", final_status=" + finalStatus
                            + ", fallback_used=" + (fallbackUsed ? 1 : 0)
            );

            // Sent asynchronously; the result of the report is only logged and never reaches the
            // page or changes session state.
            ApiClient.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SentryLogcatAdapter.w(TAG, "notifyAsrFinalResult failed, trace_id=" + asrProxyTraceId + ", error=" + (e == null ? "" : e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int status = response.code();
                    // The response is closed without reading the body, since only the status code
                    // is logged.
                    response.close();
                    SentryLogcatAdapter.i(TAG, "notifyAsrFinalResult finished, trace_id=" + asrProxyTraceId + ", status=" + status);
                }
            });
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "notifyAsrFinalResult failed, reason=json_or_request_error, trace_id=" + asrProxyTraceId, e);
        }
    }

    private Asr.AsrType getAsrType(PluginCall call) {
        // Always BAIDU, whatever the call holds, so every speech* and lexicon call goes to the
        // same Audio recognizer.
        return Asr.AsrType.BAIDU;
    }

    private Speak.SpeakType getSpeakType(PluginCall call) {
        Integer type = call.getInteger("type");
        // The integer "type" argument is mapped through Speak.SpeakType.fromValue, with TTS given
        // as the fallback.
        return Speak.SpeakType.fromValue(type, Speak.SpeakType.TTS);
    }

    @PluginMethod
    @Keep
    public void updateLexicon(PluginCall call) {
        Asr.AsrType asrType = getAsrType(call);
        String lexiconName = call.getString("lexiconName", "");
        String lexiconContents = call.getString("lexiconContents", "");
        // Fails only when both name and contents are empty; either one alone is enough to proceed.
        if (TextUtils.isEmpty(lexiconName) && TextUtils.isEmpty(lexiconContents)) {
            call.sendError("请传入正确的参数");
        }else {
            // The call is resolved as soon as updateHotwords returns; its outcome is not reported
            // back.
            this.audio.asr.updateHotwords(asrType, lexiconName, lexiconContents, new SpeechRecognizer.RecognizeOptions() {
            });
            call.success();
        }
    }

    @PluginMethod
    @Keep
    public void speakStop(PluginCall call) {
        this.audio.speak.stopAll();
        call.success();
    }

    @PluginMethod
    @Keep
    public void speak(PluginCall call) {
        String text = call.getString("text");
        Float rate = call.getFloat("rate");
        Float pitch = call.getFloat("pitch");
        Float volume = call.getFloat("volume");
        Speak.SpeakType speakType = getSpeakType(call);
        // The plugin call's callback id is passed as the service name to buildParams.
        String serviceName = call.getCallbackId();

        // The call stays open until the callback fires: onFinish resolves it, and onError rejects
        // it with a fixed message.
        SpeakParams params =
                this.audio.speak.buildParams(
                        speakType,
                        rate,
                        pitch,
                        volume,
                        serviceName,
                        new SpeakCallback() {
                            @Override
                            public void onFinish() {
                                call.success();
                            }

                            @Override
                            public void onError() {
                                call.sendError("语音合成失败");
                            }
                        });
        this.audio.speak.speakWithParams(text, speakType, params);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechStart(PluginCall call) {
        String returnType = call.getString("returnType");
        String language = call.getString("language");
        String accent = call.getString("accent");
        Integer vadBos = call.getInteger("vadBos");
        Integer vadEos = call.getInteger("vadEos");
        Integer vadEnable = call.getInteger("vadEnable");
        Integer timeout = call.getInteger("timeout");
        Integer asrPtt = call.getInteger("asrPtt");
        // The config is built from this call's arguments and passed with the start, separately
        // from the defaults stored by setSpeechOptions.
        RecognizeConfig recognizeConfig =
                new RecognizeConfig(
                        returnType,
                        language,
                        accent,
                        vadBos,
                        vadEos,
                        vadEnable,
                        timeout,
                        asrPtt
                );

        Asr.AsrType asrType = getAsrType(call);
        // This path has no single-session guard and no final-result report; its events go straight
        // to the page.
        this.audio.asr.startWithPermission(asrType, new SpeechRecognizer.RecognizeListener() {
            @Override
            public void onStart() {
                notifyListeners(EVENT_ASR_BEGIN_OF_SPEECH, null);
            }

            @Override
            public void onVolumeChanged(int volume) {
                JsonParams data = new JsonParams();
                data.put("volume", volume);
                notifyListeners(EVENT_ASR_VOLUME_OF_SPEECH, data);
            }

            @Override
            public void onResult(String text, boolean isLast) {
                // Results here are sent as plain text and isLast fields, not in the
                // results_recognition shape used by the proxy path.
                JsonParams data = new JsonParams();
                data.putString("text", text);
                data.put("isLast", isLast);
                notifyListeners(EVENT_ASR_RESULT_OF_SPEECH, data);

            }

            @Override
            public void onError(Exception e) {
                JsonParams data = new JsonParams();
                // Uses the exception's toString, so the message includes the exception class name.
                data.putString("message", e.toString());
                notifyListeners(EVENT_ASR_ERROR_OF_SPEECH, data);
            }

            @Override
            public void onEnd() {
                notifyListeners(EVENT_ASR_END_OF_SPEECH, null);
            }
        }, recognizeConfig);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechStop(PluginCall call) {
        Asr.AsrType asrType = getAsrType(call);
        // Stop and cancel act only on the Audio recognizer, never on a proxy session.
        this.audio.asr.stopRecognition(asrType);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechCancel(PluginCall call) {
        Asr.AsrType asrType = getAsrType(call);
        // Cancel is forwarded to the same BAIDU recognizer that speechStart used.
        this.audio.asr.cancelRecognition(asrType);
    }
}
