/*
 * Uploads analytics events as JSON over HTTP. One eagerly built instance owns an OkHttpClient and
 * the mutable userInfo and shopInfo maps, which callers fill and each track call copies into its
 * payload. track builds the body on the calling thread, then enqueues the POST so OkHttp sends it
 * on its own threads; outcomes are only logged.
 */
package app.tracking;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventTracker {

    public static final EventTracker INSTANCE = new EventTracker();
    public final OkHttpClient client;
    public final Map userInfo = new HashMap();
    public final Map shopInfo = new HashMap();
    public String appVersionCode;
    public String appVersion;

    public EventTracker() {
        // Connect, read and write each give up after 10 seconds, which OkHttp reports through
        // onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();
        // Runs in the constructor, so the version fields are set before the first track call.
        initVersion();
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(Map eventContent) {

        try {
            JSONObject payload = new JSONObject();
            payload.put("environment", "android");
            payload.put("event_content", new JSONObject(eventContent));
            JSONObject extras = new JSONObject();
            extras.put("app_type", "pfProducerManage");
            extras.put("app_version", appVersion);
            extras.put("app_version_code", appVersionCode);
            extras.put("app_system", "android");
            payload.put("extras", extras);
            // The shop and user maps are converted at this point, so later edits to them affect
            // only later events.
            payload.put("shop", new JSONObject(shopInfo));
            payload.put("user", new JSONObject(userInfo));
            payload.put("timestamp", System.currentTimeMillis());
            Request request = new Request.Builder()
                    .url("https://collector.example/bury/event/upload")
                    .post(RequestBody.create(payload.toString(),
                            MediaType.get("application/json; charset=utf-8")))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            System.err.println("DataTrack upload failed: " + response.code());
                        }
                    } finally {
                        // Closing in finally releases the connection even when the status is not
                        // successful.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building the payload or enqueuing the call is printed here
            // rather than passed to the caller.
            e.printStackTrace();
        }
    }

    public final void initVersion() {
        appVersion = "1.0.0";
        appVersionCode = "1";
    }
}
