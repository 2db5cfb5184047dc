/*
 * Receives the update-check HTTP response and fills the shared VersionInfo from the data.Android
 * JSON object. It then completes the Observable emitter that UpdateChecker.fetchVersionInfo passed
 * in. A network failure and malformed JSON both end the stream with onError.
 */
package app.update;

import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class VersionInfoCallback implements Callback {
    public final UpdateChecker updateChecker;
    public final ObservableEmitter emitter;
    public final UpdateChecker.VersionInfo info;

    public VersionInfoCallback(UpdateChecker updateChecker, ObservableEmitter e, UpdateChecker.VersionInfo info) {
        this.updateChecker = updateChecker;
        emitter = e;
        this.info = info;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        emitter.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Reading the body consumes it.
        String body = response.body().string();
        try {
            // An empty body skips parsing. The unfilled VersionInfo, with versionCode 0 and null
            // strings, is still emitted.
            if (!TextUtils.isEmpty(body)) {
                JSONObject json = new JSONObject(body);
                JSONObject android = json.getJSONObject("data").getJSONObject("Android");
                // getLong and getString throw JSONException when a key is missing. So verCode,
                // verName, log and url are required, while level is optional.
                info.versionCode = android.getLong("verCode");
                info.versionName = android.getString("verName");
                info.changelog = android.getString("log");
                info.url = android.getString("url");

                if (android.has("level")) {
                    info.level = UpdateChecker.UpdateLevel.fromCode(android.getInt("level"));
                } else {
                    info.level = UpdateChecker.UpdateLevel.NORMAL;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // After onError, the emitter from Observable.create is disposed, so the onNext and
            // onComplete below are ignored on this path.
            emitter.onError(new Exception("更新失败"));
        }
        emitter.onNext(info);
        emitter.onComplete();
    }
}
