package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackendServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OkHttpClient client = new OkHttpClient();
    private File dir;
    private String base;

    @Before
    public void start() throws Exception {
        dir = folder.newFolder("data");
        base = BackendServer.start(0, dir);
    }

    @After
    public void stop() throws Exception {
        BackendServer.stop();
    }

    private Response get(String path) throws Exception {
        return client.newCall(new Request.Builder().url(base + path).build()).execute();
    }

    private Response post(String path, String json) throws Exception {
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        return client.newCall(new Request.Builder().url(base + path).post(body).build()).execute();
    }

    @Test
    public void checkUpdateAnswersTheVersionFileAndServesItsApk() throws Exception {
        assertEquals(404, get("/boss/checkupdate").code());

        Files.writeString(new File(dir, "version.properties").toPath(),
                "verCode=42\nverName=2.1.0\nlog=修复打印\nlevel=1\napk=app-2.1.0.apk\n");
        byte[] apk = {'P', 'K', 3, 4, 9};
        Files.write(new File(dir, "app-2.1.0.apk").toPath(), apk);
        JSONObject android = new JSONObject(get("/boss/checkupdate").body().string())
                .getJSONObject("data").getJSONObject("Android");
        assertEquals(42, android.getLong("verCode"));
        assertEquals("2.1.0", android.getString("verName"));
        assertEquals("修复打印", android.getString("log"));
        assertEquals(1, android.getInt("level"));
        String url = android.getString("url");
        assertEquals(base + "/apk/app-2.1.0.apk", url);

        Response download = client.newCall(new Request.Builder().url(url).build()).execute();
        assertArrayEquals(apk, download.body().bytes());
        assertEquals(404, get("/apk/other.apk").code());
    }

    @Test
    public void printerSearchFindsStoredRemarksOfTheMacsAsked() throws Exception {
        Files.writeString(new File(dir, "printer-remarks.tsv").toPath(),
                "00:11:22:33:44:55\t前台\nAA:BB:CC:DD:EE:FF\t后厨\n");
        JSONArray data = new JSONObject(get("/api/producer/local/printer/search?mac_list=00:11:22:33:44:55,66:77:88:99:AA:BB")
                .body().string()).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("前台", data.getJSONObject(0).getString("remark"));
        assertEquals("00:11:22:33:44:55", data.getJSONObject(0).getJSONObject("other_info").getString("mac"));

        assertEquals(400, get("/api/producer/local/printer/search").code());
    }

    @Test
    public void scaleRemarksSavedAreFoundBySearch() throws Exception {
        JSONObject saved = new JSONObject(post("/api/producer/bluetooth/scale/save",
                "{\"mac\": \"aa:bb:cc:dd:ee:01\", \"remark\": \"称 \\\"1\\\"\"}").body().string());
        assertTrue(saved.getBoolean("success"));

        JSONArray data = new JSONObject(get("/api/producer/bluetooth/scale/search?mac_list=AA:BB:CC:DD:EE:01,AA:BB:CC:DD:EE:02")
                .body().string()).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("AA:BB:CC:DD:EE:01", data.getJSONObject(0).getString("mac"));
        assertEquals("称 \"1\"", data.getJSONObject(0).getString("remark"));

        Response bad = post("/api/producer/bluetooth/scale/save", "{\"remark\": \"x\"}");
        assertEquals(400, bad.code());
        assertFalse(new JSONObject(bad.body().string()).getBoolean("success"));
        assertEquals(400, post("/api/producer/bluetooth/scale/save", "not json").code());
    }

    @Test
    public void asrFinalResultsAreStored() throws Exception {
        String result = "{\"trace_id\":\"t-1\",\"final_status\":\"success\",\"final_text_preview\":\"你好\"}";
        assertTrue(new JSONObject(post("/api/easy/asr/final-result", result).body().string()).getBoolean("success"));
        assertEquals(400, post("/api/easy/asr/final-result", "{\"final_status\":\"fail\"}").code());

        List<String> lines = Files.readAllLines(new File(dir, "asr-final-results.jsonl").toPath());
        assertEquals(1, lines.size());
        assertEquals("你好", new JSONObject(lines.get(0)).getString("final_text_preview"));
    }

    @Test
    public void recognizeSocketAnswersStartedThenFinalWithTheTextHeard() throws Exception {
        LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    answers.add(new JSONObject(text));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        String wsUrl = base.replace("http://", "ws://") + "/common/ws/doubao/async/recognize";
        WebSocket ws = client.newWebSocket(new Request.Builder().url(wsUrl).build(), listener);
        ws.send(ByteString.of((byte) 1));
        assertEquals("error", answers.poll(5, TimeUnit.SECONDS).getString("type"));

        ws.send("{\"type\":\"start\",\"trace_id\":\"t-2\",\"scene\":\"order\"}");
        assertEquals("started", answers.poll(5, TimeUnit.SECONDS).getString("type"));
        byte[] heard = "开单".getBytes(StandardCharsets.UTF_8);
        ws.send(ByteString.of(new byte[6400]));
        ws.send(ByteString.of(heard));
        ws.send("{\"type\":\"stop\"}");
        JSONObject last = answers.poll(5, TimeUnit.SECONDS);
        assertEquals("final", last.getString("type"));
        assertEquals("开单", last.getString("text"));
        ws.close(1000, "done");

        assertEquals(400, get("/common/ws/doubao/async/recognize").code());
    }
}
