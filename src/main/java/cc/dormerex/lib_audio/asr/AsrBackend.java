/*
 * Records 16 kHz mono 16-bit microphone PCM, streams it over a WebSocket to a recognition service,
 * and posts events to a RecognizeListener on the main thread. startRecognition resets the flags,
 * starts AudioRecord on its own HandlerThread and opens the socket. Captured audio is buffered
 * under lock and goes out in 6400-byte binary frames only after the socket is open and a JSON
 * start message has been sent. stopRecognition flushes the rest and sends a stop message. A server
 * final or error message, or a socket close or failure, ends the session through finish or fail;
 * both claim the failed flag, so only the first outcome is reported.
 */
package cc.dormerex.lib_audio.asr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.smtt.sdk.CookieManager;

import api.ApiClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AsrBackend {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards audioBuffer and keeps buffered frames and the stop message in order across the record
     * thread, the OkHttp callback threads and the caller.
     */
    public final Object lock = new Object();
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Set only by reset. It mutes every notify method and makes the socket and message handlers
     * ignore later events.
     */
    public final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Acts as a "session over" flag: both finish and fail set it. After a final result, a later
     * fail does nothing, and recordLoop stops.
     */
    public final AtomicBoolean failed = new AtomicBoolean(false);
    /**
     * True from onOpen until the socket closes, fails or closeSocket runs. While it is false,
     * flushAudio and sendStopMessage do nothing, so audio keeps accumulating.
     */
    public final AtomicBoolean connected = new AtomicBoolean(false);

    public OkHttpClient client;
    public WebSocket webSocket;
    public AudioRecord audioRecord;
    public HandlerThread recordThread;
    public Handler recordHandler;
    /**
     * Written by the caller and read from the record and socket threads. Each notify method copies
     * it to a local first, so a concurrent reset that nulls it cannot cause a null call.
     */
    public volatile SpeechRecognizer.RecognizeListener callback;
    public String[] hotwords;
    /**
     * Holds captured audio not yet sent. It is always replaced with a new array, never resized in
     * place.
     */
    public byte[] audioBuffer = new byte[0];
    public String traceId = "";
    public String scene = "";
    public String appVersion = "";

    public AsrBackend(Context ignored) {
    }

    public void startRecognition(
            String[] hotwords,
            String traceId,
            String scene,
            SpeechRecognizer.RecognizeListener callback
    ) {
        // A second start during an active recording is dropped, keeping the existing callback and
        // session.
        if (recording.get()) {
            SentryLogcatAdapter.w("AsrBackend", "Already recording, ignoring startRecognition");
            return;
        }

        this.callback = callback;
        this.hotwords = hotwords;
        this.traceId = resolveTraceId(traceId);
        this.scene = scene == null ? "" : scene.trim();
        canceled.set(false);
        stopRequested.set(false);
        failed.set(false);
        connected.set(false);
        // Clears the buffer before recording starts, so leftover bytes from an earlier session are
        // never sent to the new socket.
        clearAudio();
        notifyStart();
        startRecord();
        // connectSocket returns false only when the base URL gives no usable WebSocket URL. The
        // recorder is already running by then, and fail releases it.
        if (!connectSocket()) {
            fail(new Exception("后端 URL 未配置"));
        }
    }

    public void stopRecognition() {
        // Clearing recording ends recordLoop's while condition. A warning is logged if it was
        // already false, but the stop still proceeds.
        if (!recording.compareAndSet(true, false)) {
            SentryLogcatAdapter.w("AsrBackend", "stopRecognition called while not recording");
        }
        // onOpen and the "started" handler read this flag. If the socket is not open yet, the tail
        // audio and the stop message are sent once it opens.
        stopRequested.set(true);

        releaseRecorder();

        // A session that already failed or was cancelled gets no onEnd and sends nothing more.
        if (canceled.get() || failed.get()) {
            return;
        }
        notifyEnd();

        // 发送剩余音频后通知服务端停止
        synchronized (lock) {
            // flushAll is true, so the trailing partial frame is sent too. If the socket is not
            // yet connected, both calls return at once and onOpen does the work later.
            flushAudio(true);
            sendStopMessage();
        }
    }

    public void reset() {
        // Setting failed as well as canceled turns any later finish, fail or server message into a
        // no-op.
        canceled.set(true);
        failed.set(true);
        stopRequested.set(false);
        recording.set(false);
        callback = null;

        releaseRecorder();
        closeSocket();
        clearAudio();
    }

    public void release() {
        reset();
        if (client != null) {
            // Drops in-flight calls and pooled connections before the client reference is
            // discarded.
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
            client = null;
        }
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion == null ? "" : appVersion.trim();
    }

    public final void startRecord() {
        if (recording.get()) return;

        int minBufferSize = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // 6400 bytes is 200 ms of audio at 16000 samples/s × 2 bytes, which matches the frame size
        // flushAudio sends.
        int bufferSize = Math.max(minBufferSize, 6400);

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
            // The object is built but unusable. fail reports this and releaseRecorder frees it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                fail(new Exception("AudioRecord initialization failed"));
                return;
            }

            audioRecord.startRecording();
            // recording must be true before the loop is posted, or recordLoop would exit on its
            // first check.
            recording.set(true);

            recordThread = new HandlerThread("AsrBackendAudio");
            recordThread.start();
            recordHandler = new Handler(recordThread.getLooper());
            recordHandler.post(this::recordLoop);
        } catch (Exception e) {
            SentryLogcatAdapter.e("AsrBackend", "Failed to start AudioRecord", e);
            fail(e);
        }
    }

    public final void recordLoop() {
        // 3200 bytes is 1600 samples, or 100 ms, so two reads fill one 6400-byte frame.
        byte[] buffer = new byte[3200];

        AudioRecord record;
        // audioRecord is re-read into a local on each pass because releaseRecorder may null it
        // from another thread. The loop ends on stop, release, cancel or failure.
        while (recording.get() && (record = audioRecord) != null && !canceled.get() && !failed.get()) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                computeVolume(buffer, read);
                // Copies only the bytes read, because the read buffer is reused on the next pass.
                byte[] chunk = Arrays.copyOf(buffer, read);
                synchronized (lock) {
                    appendAudio(chunk);
                    // Passing false sends only whole 6400-byte frames, keeping any shorter
                    // remainder buffered for the next read or the final flush.
                    flushAudio(false);
                }
            } else if (read < 0) {
                // A negative read is only logged, and the loop keeps polling until one of its exit
                // conditions holds.
                SentryLogcatAdapter.w("AsrBackend", "AudioRecord read failed: " + read);
            }
        }
    }

    public final boolean connectSocket() {
        String baseUrl = toWebSocketUrl(ApiClient.baseUrl());
        if (TextUtils.isEmpty(baseUrl)) {
            SentryLogcatAdapter.w("AsrBackend", "connectWebSocket failed: empty base url");
            return false;
        }

        // Closing first nulls webSocket. The old socket's onClosed then no longer matches the
        // current one and cannot fail the new session.
        closeSocket();
        // A read timeout of 0 disables it, since the socket may sit idle while the server works.
        // The 15 s ping keeps the connection alive meanwhile.
        client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .pingInterval(15L, TimeUnit.SECONDS)
                .build();

        // Cookies are looked up under the http(s) form of the base URL, the form the CookieManager
        // store is queried with.
        String cookieLookupUrl = toHttpBase(ApiClient.baseUrl());
        String cookieHeader = resolveCookie(cookieLookupUrl);
        Request.Builder requestBuilder = new Request.Builder().url(baseUrl);
        if (!TextUtils.isEmpty(cookieHeader)) {
            requestBuilder.addHeader("Cookie", cookieHeader);
        }
        String userAgent = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(userAgent)) {
            requestBuilder.header("User-Agent", userAgent);
        }
        Request request = requestBuilder.build();
        // newWebSocket connects asynchronously. This method returns true before the connection
        // exists, and audio waits in the buffer until onOpen.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // connected must be true before flushing, or flushAudio and sendStopMessage would
                // return without sending.
                connected.set(true);
                synchronized (lock) {
                    // The start message goes out before any buffered audio. If stop was already
                    // requested, everything, including the partial tail, is sent, followed by the
                    // stop message.
                    sendStartMessage(webSocket);
                    flushAudio(stopRequested.get());
                    if (stopRequested.get()) {
                        sendStopMessage();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // 当前协议只接受文本，直接忽略二进制响应。
                SentryLogcatAdapter.w("AsrBackend", "Ignore unexpected binary response, bytes=" + (bytes == null ? 0 : bytes.size()));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replies to the server's close with the same code and reason to complete the
                // close handshake.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connected.set(false);
                // A close of the current socket before any final or error ends the session.
                if (webSocket == AsrBackend.this.webSocket && !failed.get() && !canceled.get()) {
                    fail(new Exception("语音识别会话不可用"));
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected.set(false);
                // Failures after the session has ended, or after a reset, are ignored.
                if (failed.get() || canceled.get()) {
                    return;
                }
                String message = t == null || t.getMessage() == null ? "语音识别连接失败" : t.getMessage();
                if (response != null) {
                    SentryLogcatAdapter.w("AsrBackend", "ASR websocket failure response, code=" + response.code() + ", message=" + response.message() + ", headers=" + response.headers());
                }
                SentryLogcatAdapter.e("AsrBackend", "ASR websocket failed: " + message, t);
                fail(new Exception(message));
            }
        });
        SentryLogcatAdapter.i(
                "AsrBackend",
                "ASR websocket connecting, url=" + baseUrl
                        + ", trace_id=" + traceId
                        + ", scene=" + scene
                        + ", cookie_lookup_url=" + cookieLookupUrl
                        + ", cookie_present=" + !TextUtils.isEmpty(cookieHeader)
                        + ", user_agent=" + request.header("User-Agent")
        );
        return true;
    }

    /**
     * Any lookup error yields "", so the request is then sent without a Cookie header.
     */
    public static String resolveCookie(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        try {
            String cookie = CookieManager.getInstance().getCookie(baseUrl);
            return cookie == null ? "" : cookie.trim();
        } catch (Exception e) {
            SentryLogcatAdapter.e("AsrBackend", "resolveCookieHeader failed, url=" + baseUrl, e);
            return "";
        }
    }

    /**
     * Builds a JSON object of type "start" with trace_id, scene, platform and app version. Empty
     * hotwords are skipped, and the hotwords key is left out entirely when none remain.
     */
    public final void sendStartMessage(WebSocket target) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "start");
            payload.put("trace_id", traceId);
            payload.put("scene", scene);
            payload.put("source_platform", "android");
            payload.put("source_app_version", appVersion);
            JSONArray hotwordArray = new JSONArray();
            if (hotwords != null) {
                for (String hotword : hotwords) {
                    if (!TextUtils.isEmpty(hotword)) {
                        hotwordArray.put(hotword);
                    }
                }
            }
            if (hotwordArray.length() > 0) {
                payload.put("hotwords", hotwordArray);
            }
            // send returns false when the socket will not accept the message. That ends the
            // session at once.
            if (!target.send(payload.toString())) {
                fail(new Exception("语音识别启动失败"));
                return;
            }
            SentryLogcatAdapter.i("AsrBackend", "ASR websocket start sent, trace_id=" + traceId + ", scene=" + scene + ", hotwords=" + hotwordArray.length());
        } catch (Exception e) {
            SentryLogcatAdapter.e("AsrBackend", "sendStartMessage failed", e);
            fail(new Exception("语音识别启动失败"));
        }
    }

    // 按 6400 字节分帧发送缓存音频；flushAll 为 true 时连同不足一帧的尾部一起发送
    public final void flushAudio(boolean flushAll) {
        WebSocket socket = webSocket;
        if (socket == null || !connected.get() || audioBuffer.length == 0) {
            return;
        }

        // For example, with 14000 buffered bytes and flushAll false, 12800 bytes go out as two
        // frames and 1200 stay. With flushAll true, a 1200-byte third frame follows.
        int sendableBytes = flushAll
                ? audioBuffer.length
                : (audioBuffer.length / 6400) * 6400;
        if (sendableBytes <= 0) {
            return;
        }

        int offset = 0;
        while (offset < sendableBytes) {
            int chunkLength = Math.min(6400, sendableBytes - offset);
            byte[] chunk = Arrays.copyOfRange(audioBuffer, offset, offset + chunkLength);
            if (!socket.send(ByteString.of(chunk))) {
                fail(new Exception("语音识别会话不可用"));
                return;
            }
            offset += chunkLength;
        }

        // Only the unsent remainder is kept, so a repeated flush never resends bytes.
        audioBuffer = Arrays.copyOfRange(audioBuffer, sendableBytes, audioBuffer.length);
    }

    public final void sendStopMessage() {
        // Returns quietly when not yet connected. onOpen and the "started" handler send the stop
        // message then if stopRequested is set.
        if (webSocket == null || !connected.get()) {
            return;
        }
        if (!webSocket.send("{\"type\":\"stop\"}")) {
            fail(new Exception("语音识别会话不可用"));
        }
    }

    public final void handleMessage(String text) {
        if (failed.get() || canceled.get()) {
            return;
        }

        try {
            // Empty text parses as an empty object whose type is "", so it falls through every
            // branch and is ignored.
            JSONObject payload = TextUtils.isEmpty(text)
                    ? new JSONObject()
                    : new JSONObject(text);
            String type = payload.optString("type", "");
            // The server's "started" acknowledgement triggers the same flush and stop check as
            // onOpen. Already-sent bytes are gone from the buffer, so no audio is sent twice.
            if ("started".equals(type)) {
                synchronized (lock) {
                    flushAudio(stopRequested.get());
                    if (stopRequested.get()) {
                        sendStopMessage();
                    }
                }
                return;
            }
            if ("final".equals(type)) {
                finish(payload.optString("text", ""));
                return;
            }
            // Any other type value is ignored, leaving the session open.
            if ("error".equals(type)) {
                String message = payload.optString("error_message", "语音识别失败");
                fail(new Exception(message));
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("AsrBackend", "Parse websocket message failed", e);
            fail(new Exception("语音识别服务返回格式异常"));
        }
    }

    public final void finish(String value) {
        // Shares the failed flag with fail, so whichever of the two runs first wins and the other
        // returns.
        if (!failed.compareAndSet(false, true)) {
            return;
        }
        recording.set(false);
        releaseRecorder();
        closeSocket();
        clearAudio();
        // A null or whitespace-only transcript is reported as EmptyResultException instead of an
        // empty result.
        String finalText = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(finalText)) {
            notifyError(new EmptyResultException());
            return;
        }
        notifyResult(finalText, true);
    }

    public final void fail(Exception e) {
        if (!failed.compareAndSet(false, true)) {
            return;
        }
        recording.set(false);
        releaseRecorder();
        closeSocket();
        clearAudio();
        notifyError(e == null ? new Exception("语音识别失败") : e);
    }

    /**
     * Stopping or releasing errors are logged and swallowed, and the reference is cleared
     * regardless.
     */
    public final void releaseRecorder() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                SentryLogcatAdapter.e("AsrBackend", "Error stopping AudioRecord", e);
            }
            audioRecord = null;
        }

        if (recordThread != null) {
            // quitSafely ends the looper after the running recordLoop returns, which happens once
            // recording or audioRecord has been cleared.
            recordThread.quitSafely();
            recordThread = null;
            recordHandler = null;
        }
    }

    public final void closeSocket() {
        WebSocket current = webSocket;
        // The field is nulled before closing, so this socket's later onClosed sees a different
        // current socket and does not call fail.
        webSocket = null;
        if (current != null) {
            try {
                // Code 1000 is a normal closure.
                current.close(1000, "close");
            } catch (Exception e) {
                SentryLogcatAdapter.e("AsrBackend", "closeWebSocketQuietly failed", e);
            }
        }
        connected.set(false);
    }

    public final void clearAudio() {
        synchronized (lock) {
            audioBuffer = new byte[0];
        }
    }

    /**
     * For example, null or "  " gives "android-asr-" followed by a random UUID. Any other value is
     * returned trimmed.
     */
    public final String resolveTraceId(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!TextUtils.isEmpty(normalized)) {
            return normalized;
        }
        return "android-asr-" + UUID.randomUUID();
    }

    /**
     * Callers hold lock. The merge builds a new array sized to old plus new bytes.
     */
    public final void appendAudio(byte[] chunk) {
        if (chunk == null || chunk.length == 0) {
            return;
        }
        byte[] merged = new byte[audioBuffer.length + chunk.length];
        System.arraycopy(audioBuffer, 0, merged, 0, audioBuffer.length);
        System.arraycopy(chunk, 0, merged, audioBuffer.length, chunk.length);
        audioBuffer = merged;
    }

    // 按 16 位小端 PCM 计算均方根音量，映射到 0..30
    public final void computeVolume(byte[] buffer, int size) {
        // The max with 1 avoids dividing by zero when fewer than two bytes were read.
        int sampleCount = Math.max(size / 2, 1);
        long sum = 0;
        // The bound size - 1 skips a trailing odd byte that cannot form a full sample.
        for (int index = 0; index < size - 1; index += 2) {
            // The low byte is masked to unsigned and the high byte keeps its sign, rebuilding a
            // little-endian signed sample.
            int value = (short) ((buffer[index] & 0xFF) | (buffer[index + 1] << 8));
            sum += (long) value * value;
        }
        double mean = (double) sum / sampleCount;
        // For example, an RMS of 16384 gives 16384 / 32767 × 30 ≈ 15.0, which floors to 15. Full
        // scale reaches 30.
        double volume = Math.sqrt(mean) / Short.MAX_VALUE * 30.0;
        notifyVolume((int) Math.min(30, Math.floor(volume)));
    }

    public final void notifyStart() {
        SpeechRecognizer.RecognizeListener target = callback;
        // Posts to the main looper. The listener is captured now, so a later reset does not stop
        // an already posted call. Cancellation does suppress new posts.
        if (target != null && !canceled.get()) {
            mainHandler.post(target::onStart);
        }
    }

    public final void notifyEnd() {
        SpeechRecognizer.RecognizeListener target = callback;
        if (target != null && !canceled.get()) {
            mainHandler.post(target::onEnd);
        }
    }

    public final void notifyError(Exception error) {
        SpeechRecognizer.RecognizeListener target = callback;
        if (target != null && !canceled.get()) {
            mainHandler.post(() -> target.onError(error));
        }
    }

    public final void notifyResult(String value, boolean lastChunk) {
        SpeechRecognizer.RecognizeListener target = callback;
        if (target != null && !canceled.get()) {
            mainHandler.post(() -> target.onResult(value, lastChunk));
        }
    }

    public final void notifyVolume(int value) {
        SpeechRecognizer.RecognizeListener target = callback;
        if (target != null && !canceled.get()) {
            mainHandler.post(() -> target.onVolumeChanged(value));
        }
    }

    public static String toHttpBase(String value) {
        String normalized = trimTrailingSlash(value);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        if (normalized.startsWith("wss://")) {
            return "https://" + normalized.substring(6);
        }
        if (normalized.startsWith("ws://")) {
            return "http://" + normalized.substring(5);
        }
        return normalized;
    }

    public static String toWebSocketUrl(String value) {
        String normalized = trimTrailingSlash(value);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        if (normalized.startsWith("https://")) {
            return "wss://" + normalized.substring(8) + "/common/ws/doubao/async/recognize";
        }
        if (normalized.startsWith("http://")) {
            return "ws://" + normalized.substring(7) + "/common/ws/doubao/async/recognize";
        }
        if (normalized.startsWith("wss://") || normalized.startsWith("ws://")) {
            return normalized + "/common/ws/doubao/async/recognize";
        }
        // Values without an http, https, ws or wss scheme give "", which connectSocket treats as
        // unconfigured.
        return "";
    }

    /**
     * Removes at most one trailing slash, so "a//" becomes "a/".
     */
    public static String trimTrailingSlash(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
