/*
 * Exposes a web-facing "Download" plugin that turns call options into a JSON object, enqueues it
 * with the shared DownloadClient and resolves with the download id. Progress and completion are
 * pushed back as plugin events through an optional listener, which is created only when something
 * listens for progress events. Status queries and cancellation look a download up by the numeric
 * id that download returned.
 */
package cc.dormerex.lib_app.download;

import android.net.Uri;

import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_utils.download.DownloadService;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Download")
@Keep
public class DownloadCapPlugin extends Plugin {
    /**
     * Event names passed to notifyListeners; web code subscribes by these exact strings.
     */
    private static final String EVENT_DOWNLOAD_COMPLETE = "downloadComplete";
    private static final String EVENT_DOWNLOAD_PROGRESS = "downloadProgress";

    @PluginMethod
    @Keep
    public void download(PluginCall call) {
        try {
            // Gather options from the call
            String url = call.getString("url");
            // Prefers the "fileName" key and falls back to "filename": a call with only filename
            // "a.pdf" still yields "a.pdf", and with neither key the value is null and left out of
            // options.
            String fileName = Optional.ofNullable(call.getString("fileName")).orElse(call.getString("filename"));
            Integer visibility = call.getInteger("notificationVisibility");
            Boolean allowedOverRoaming = call.getBoolean("allowedOverRoaming");
            Boolean visibleInDownloadsUi = call.getBoolean("visibleInDownloadsUi");
            String title = call.getString("title");
            String description = call.getString("description");
            String mimeType = call.getString("mimeType");
            // JSONObject.put with a null value removes the key, so any option the caller leaves
            // out is simply absent here.
            JSONObject options = new JSONObject();
            options.put("url", url);
            options.put("fileName", fileName);
            options.put("notificationVisibility", visibility);
            options.put("allowedOverRoaming", allowedOverRoaming);
            options.put("visibleInDownloadsUi", visibleInDownloadsUi);
            options.put("title", title);
            options.put("description", description);
            options.put("mimeType", mimeType);

            // Listener for progress and completion, only when progress listeners exist
            DownloadService.DownloadListener2 listener = null;
            // Completion events also come through this listener, so they are sent only when a
            // progress listener was registered at the time of the call; otherwise enqueue receives
            // null.
            if (hasListeners(EVENT_DOWNLOAD_PROGRESS)) {
                listener = new DownloadService.DownloadListener2() {
                    @Override
                    public void onComplete(Long id, Uri uri) {
                        // A completion without a uri produces no event.
                        if (uri != null) {
                            JsonParams data = new JsonParams();
                            data.put("id", id);
                            data.putString("url", uri != null ? uri.toString() : "");
                            notifyListeners(EVENT_DOWNLOAD_COMPLETE, data);
                        }
                    }

                    @Override
                    public void onProgress(float progress, Long downloadId) {
                        JsonParams data = new JsonParams();
                        data.put("fraction", progress);
                        data.put("id", downloadId);
                        notifyListeners(EVENT_DOWNLOAD_PROGRESS, data);
                    }
                };
            }
            // The returned id is the key the web side later passes to queryStatus and
            // stopDownload.
            Long id = DownloadClient.getInstance().enqueue(options, listener);

            // Return successful result
            JsonParams data = new JsonParams();
            data.put("id", id);
            call.successWithData(data);
        } catch (JSONException e) {}
    }

    @PluginMethod
    @Keep
    public void queryStatus(PluginCall call) throws JSONException {
        // Without an id the call resolves with no data rather than rejecting.
        Long id = call.getLong("id");
        if (id != null) {
            // Resolves with the JSON the client's query returns for that id, wrapped as
            // JsonParams.
            call.successWithData(JsonParams.fromJson(DownloadClient.getInstance().query(id)));
        } else {
            call.success();
        }
    }

    @PluginMethod
    @Keep
    public void stopDownload(PluginCall call) {
        Long id = call.getLong("id");
        if (id != null) {
            // The call resolves successfully whether or not an id was given; cancellation happens
            // only when one is.
            DownloadClient.getInstance().cancel(id);
        }
        call.success();
    }

}
