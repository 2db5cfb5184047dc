/*
 * Each request is routed by its path in dispatch to one handler that reads or writes the data
 * folder. Any JSON, I/O or runtime failure becomes a {success:false, message} answer with code 400
 * or 500, so no exception reaches MockWebServer.
 */
package server;

/*
 * Stand-in for the company's backend (MainActivity.baseUrl), which can't be had: only the
 * endpoints the app calls, on this machine, served by OkHttp's MockWebServer (HTTP and the one
 * WebSocket on one port). It keeps its data in a folder of its own:
 *   version.properties      the newest version (verCode, verName, log, level, apk = a file name
 *                           in the folder), answered by /boss/checkupdate; the APK at /apk/<name>
 *   printer-remarks.tsv     "MAC<tab>remark" lines, looked up by the printer search
 *   scale-remarks.tsv       the same for scales, written by the scale save
 *   asr-final-results.jsonl each posted ASR final result, one JSON object a line
 *   files/<key>             each upload, served back at /files/<key>
 * It also plays the upload token server (POST /server/token) and the Qiniu cloud's form upload
 * (POST /): it signs tokens with a secret of its own (Qiniu's form: accessKey:sign:policy, the sign
 * being HMAC-SHA1 of the encoded policy) and takes uploads only with a token it signed.
 * Speech recognition is not rebuilt: the WebSocket answers the start/stop protocol, and its
 * "recognised" text is the UTF-8 text carried in the audio bytes, zero bytes (silence) dropped.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.qiniu.android.utils.Etag;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer extends Dispatcher {
    private static MockWebServer server;
    private static final String ACCESS_KEY = "stand-in";
    private static final String BUCKET = "stand-in";
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final File dir;
    private final String secret = UUID.randomUUID().toString();

    public BackendServer(File dir) {
        this.dir = dir;
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) with its data in dir and returns
     * its address, e.g. "http://127.0.0.1:8099".
     */
    public static synchronized String start(int port, File dir) throws IOException {
        stop();
        dir.mkdirs();
        server = new MockWebServer();
        server.setDispatcher(new BackendServer(dir));
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <port> <data dir>");
            System.exit(2);
        }
        System.out.println("backend stand-in at " + start(Integer.parseInt(args[0]), new File(args[1])));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (path.equals("/common/ws/doubao/async/recognize")) {
                if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return fail(400, "websocket upgrade expected");
                }
                return new MockResponse().withWebSocketUpgrade(new AsrSession());
            }
            if (path.equals("/boss/checkupdate")) {
                return checkUpdate(request);
            }
            if (path.startsWith("/apk/")) {
                return apk(url.pathSegments().get(1));
            }
            if (path.equals("/api/producer/local/printer/search")) {
                return searchRemarks(url, "printer-remarks.tsv", true);
            }
            if (path.equals("/api/producer/bluetooth/scale/search")) {
                return searchRemarks(url, "scale-remarks.tsv", false);
            }
            if (path.equals("/api/producer/bluetooth/scale/save") && request.getMethod().equals("POST")) {
                return saveScaleRemark(new JSONObject(request.getBody().readUtf8()));
            }
            if (path.equals("/api/easy/asr/final-result") && request.getMethod().equals("POST")) {
                return saveAsrResult(new JSONObject(request.getBody().readUtf8()));
            }
            if (path.equals("/server/token") && request.getMethod().equals("POST")) {
                return uploadToken(request);
            }
            if (path.equals("/") && request.getMethod().equals("POST")) {
                return formUpload(request);
            }
            if (path.startsWith("/files/")) {
                return storedFile(url.encodedPathSegments().get(1));
            }
            return fail(404, "no such endpoint: " + request.getMethod() + " " + path);
        } catch (JSONException e) {
            return fail(400, "bad JSON body: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            return fail(500, e.toString());
        }
    }

    private MockResponse checkUpdate(RecordedRequest request) throws IOException, JSONException {
        File file = new File(dir, "version.properties");
        if (!file.isFile()) {
            return fail(404, "no version.properties");
        }
        Properties version = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            version.load(in);
        }
        JSONObject android = new JSONObject()
                .put("verCode", Long.parseLong(version.getProperty("verCode", "0").trim()))
                .put("verName", version.getProperty("verName", ""))
                .put("log", version.getProperty("log", ""))
                .put("url", "http://" + request.getHeader("Host") + "/apk/" + version.getProperty("apk", ""))
                .put("level", Integer.parseInt(version.getProperty("level", "0").trim()));
        return ok(new JSONObject().put("data", new JSONObject().put("Android", android)));
    }

    private MockResponse apk(String name) throws IOException {
        File file = new File(dir, name);
        if (!name.endsWith(".apk") || !file.isFile()) {
            return fail(404, "no such APK: " + name);
        }
        return file(file, "application/vnd.android.package-archive");
    }

    /** Printer entries carry the MAC in other_info, scale entries beside the remark. */
    private MockResponse searchRemarks(HttpUrl url, String store, boolean printer) throws IOException, JSONException {
        String macList = url.queryParameter("mac_list");
        if (macList == null || macList.isBlank()) {
            return fail(400, "mac_list missing");
        }
        Map<String, String> remarks = readRemarks(store);
        JSONArray data = new JSONArray();
        for (String mac : macList.split(",")) {
            String remark = remarks.get(mac.trim().toUpperCase());
            if (remark == null) {
                continue;
            }
            JSONObject entry = new JSONObject().put("remark", remark);
            if (printer) {
                entry.put("other_info", new JSONObject().put("mac", mac.trim()));
            } else {
                entry.put("mac", mac.trim());
            }
            data.put(entry);
        }
        return ok(new JSONObject().put("data", data));
    }

    private synchronized MockResponse saveScaleRemark(JSONObject body) throws IOException, JSONException {
        String mac = body.optString("mac").trim().toUpperCase();
        if (mac.isEmpty() || !body.has("remark") || body.optString("remark").contains("\n")) {
            return fail(400, "mac and a one-line remark expected");
        }
        Map<String, String> remarks = readRemarks("scale-remarks.tsv");
        remarks.put(mac, body.optString("remark"));
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> e : remarks.entrySet()) {
            lines.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        Files.writeString(new File(dir, "scale-remarks.tsv").toPath(), lines);
        return ok(new JSONObject());
    }

    private synchronized MockResponse saveAsrResult(JSONObject body) throws IOException, JSONException {
        if (body.optString("trace_id").isEmpty() || body.optString("final_status").isEmpty()) {
            return fail(400, "trace_id and final_status expected");
        }
        Files.writeString(new File(dir, "asr-final-results.jsonl").toPath(), body + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok(new JSONObject());
    }

    /** A token for one hour's uploads to the bucket; bucket_url is where the files are served. */
    private MockResponse uploadToken(RecordedRequest request) throws JSONException {
        if (!new JSONObject(request.getBody().readUtf8()).optString("action").equals("qiniu")) {
            return fail(400, "action qiniu expected");
        }
        String policy = Base64.getUrlEncoder().encodeToString(new JSONObject().put("scope", BUCKET)
                .put("deadline", System.currentTimeMillis() / 1000 + 3600).toString().getBytes(StandardCharsets.UTF_8));
        return ok(new JSONObject().put("token", ACCESS_KEY + ":" + sign(policy) + ":" + policy)
                .put("bucket_url", "http://" + request.getHeader("Host") + "/files/"));
    }

    /** Qiniu's form upload (token, key, file): stores the file, answers {key, hash} or {error}. */
    private synchronized MockResponse formUpload(RecordedRequest request) throws IOException, JSONException {
        Map<String, byte[]> form = new LinkedHashMap<>();
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher name = FIELD_NAME.matcher(part.headers().get("Content-Disposition"));
                if (name.find()) {
                    form.put(name.group(1), part.body().readByteArray());
                }
            }
        }
        if (!issued(new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8))) {
            return json(401, new JSONObject().put("error", "bad token").toString());
        }
        String key = new String(form.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
        byte[] file = form.get("file");
        // Qiniu takes keys with slashes or a leading dot, and it names a file sent without a key
        // by its hash or by the policy's saveKey. Here, each of these cases is answered with 400.
        if (file == null || key.isEmpty() || key.contains("/") || key.startsWith(".")) {
            return json(400, new JSONObject().put("error", "file and a plain file name as key expected").toString());
        }
        File files = new File(dir, "files");
        files.mkdirs();
        // Files.write replaces any file already stored under this key. Qiniu behaves differently
        // for a token whose scope is the bare bucket name, as signed here: it refuses a different
        // file under an existing key.
        Files.write(new File(files, key).toPath(), file);
        // hash: Qiniu's etag of the bytes (the SDK's Etag)
        return json(200, new JSONObject().put("key", key).put("hash", Etag.data(file)).toString());
    }

    private MockResponse storedFile(String key) throws IOException {
        File file = new File(new File(dir, "files"), key);
        if (!file.isFile()) {
            return fail(404, "no such file: " + key);
        }
        // The type comes from the key's ending alone, so only .jpg gets image/jpeg and every other
        // file, .png or .apk included, goes out as application/octet-stream. Qiniu instead serves
        // a file with the MIME type it recorded at upload.
        return file(file, key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
    }

    /** A token this server signed, before its deadline. */
    private boolean issued(String token) throws JSONException {
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
            return false;
        }
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        return policy.getLong("deadline") >= System.currentTimeMillis() / 1000;
    }

    private String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> readRemarks(String store) throws IOException {
        Map<String, String> remarks = new LinkedHashMap<>();
        File file = new File(dir, store);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    remarks.put(line.substring(0, tab).trim().toUpperCase(), line.substring(tab + 1));
                }
            }
        }
        return remarks;
    }

    private static MockResponse ok(JSONObject body) throws JSONException {
        return json(200, body.put("success", true).toString());
    }

    private static MockResponse fail(int code, String message) {
        return json(code, "{\"success\":false,\"message\":" + JSONObject.quote(message) + "}");
    }

    private static MockResponse file(File file, String contentType) throws IOException {
        return new MockResponse().setHeader("Content-Type", contentType)
                .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }

    /** One recognition per connection: start, audio frames, stop; answers started, final or error. */
    static class AsrSession extends WebSocketListener {
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private String traceId;

        @Override
        public void onMessage(WebSocket ws, String text) {
            String type;
            try {
                JSONObject message = new JSONObject(text);
                type = message.optString("type");
                if (type.equals("start") && traceId == null) {
                    traceId = message.optString("trace_id");
                    ws.send(new JSONObject().put("type", "started").put("trace_id", traceId).toString());
                    return;
                }
                if (type.equals("stop") && traceId != null) {
                    ws.send(new JSONObject().put("type", "final").put("trace_id", traceId).put("text", heard()).toString());
                    return;
                }
            } catch (JSONException e) {
                type = "not JSON";
            }
            error(ws, "unexpected message: " + type);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (traceId == null) {
                error(ws, "audio before start");
                return;
            }
            audio.write(bytes.toByteArray(), 0, bytes.size());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, reason);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
        }

        private String heard() {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (byte b : audio.toByteArray()) {
                if (b != 0) {
                    text.write(b);
                }
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        }

        private static void error(WebSocket ws, String message) {
            ws.send("{\"type\":\"error\",\"error_message\":" + JSONObject.quote(message) + "}");
        }
    }
}
