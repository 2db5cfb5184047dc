/*
 * Wraps the system DownloadManager as a bound service. enqueue builds a request from a JSON
 * description and stores the caller's listener in pending under the download id. It also lazily
 * starts a completion receiver and a 50 ms polling task. Polling queries each pending id on the
 * scheduler thread and posts the result to handler, which turns byte counts into onProgress calls.
 * The receiver delivers onComplete and drops the id from pending. onBind must run before enqueue,
 * queryInfo or cancel, because it is what fetches downloadManager.
 */
package cc.dormerex.lib_utils.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * Callbacks for one download. onProgress arrives on handler's looper during polling, and is
     * also called once with 1.0 just before onComplete.
     */
    public interface DownloadListener2 {
        /**
         *
         * @param progress 进度 0.0-1.0
         * @param id 任务id
         */

        void onProgress(float progress, Long id);

        /**
         * 下载成功回调
         * @param id 任务id
         * @param uri 下载文件uri
         */
        void onComplete(Long id, Uri uri);
    }

    /**
     * Handles the system download-complete broadcast. It runs on the main thread, since
     * registerReceiver is called without a handler.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        public DownloadCompleteReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadManager == null) return;
            String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                    // Downloads enqueued without a listener, or already cancelled, have no entry
                    // here and are ignored.
                    DownloadService.DownloadListener2 listener = pending.get(downloadId);
                    if (listener != null) {
                        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                        if (uri != null) {
                            listener.onProgress(1.0f, downloadId);
                            listener.onComplete(downloadId, uri);
                        }
                        // The id is removed even when no file uri came back, so polling stops
                        // reporting it and onComplete is never called for that download.
                        pending.remove(downloadId);
                    }
                }
                break;
            }

        }
    }

    public BroadcastReceiver receiver;
    public ServiceBinder binder;
    public DownloadManager downloadManager;
    /**
     * A single thread, so polling runs never overlap. queryInfo runs here, off the handler's
     * thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * A concurrent map, because the polling thread iterates it while enqueue, cancel and the
     * receiver add and remove entries from other threads.
     */
    public final Map<Long, DownloadListener2> pending = new ConcurrentHashMap<>();

    public class ServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, which for an Android service
     * is the main thread, so listener progress callbacks arrive there.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    JSONObject downloadInfo = (JSONObject) msg.obj;
                    // Boxed to Long so pending.get matches the Long keys stored by enqueue. A
                    // missing id gives -1, which finds no listener.
                    Long id = downloadInfo.optLong("id", -1);
                    DownloadService.DownloadListener2 listener = pending.get(id);
                    if (listener == null) break;
                    double downloaded = downloadInfo.optDouble("bytesDownloadedSoFar", 0);
                    double total = downloadInfo.optDouble("totalSizeBytes", 0);
                    // DownloadManager reports no positive total until the size is known, and
                    // queryInfo's empty object yields 0 here, so both are skipped instead of
                    // dividing by zero. For example, 512 of 2048 bytes gives 0.25.
                    if (downloaded < 0 || total <= 0) break;
                    listener.onProgress((float) (downloaded / total), id);
                    break;
            }
        }
    };


    /**
     * Returns the DownloadManager id, or 0L when url is empty, fileName resolves outside the
     * public Downloads directory, or any step throws. 0L is the only failure signal callers get.
     */
    public Long enqueue(JSONObject downloadRequest, DownloadListener2 listener) {
        try {
            // getString throws when url is absent, and the catch turns that into 0L. Every other
            // key has a default, and title and description fall back to fileName.
            String url = downloadRequest.getString("url");
            String fileName = downloadRequest.optString("fileName");
            int notificationVisibility = downloadRequest.optInt("notificationVisibility", DownloadManager.Request.VISIBILITY_VISIBLE);
            boolean allowedOverRoaming = downloadRequest.optBoolean("allowedOverRoaming", false);
            boolean visibleInDownloadsUi = downloadRequest.optBoolean("visibleInDownloadsUi", true);
            String title = downloadRequest.optString("title", fileName);
            String detail = downloadRequest.optString("description", fileName);
            String mimeType = downloadRequest.optString("mimeType", "application/octet-stream"); // 默认值

            // 检查URL是否为空
            if (TextUtils.isEmpty(url)) return 0L;
            // Rejects names such as ../x that would resolve outside Downloads. The canonical-path
            // lookup can also throw IOException, which the catch below handles.
            if (!isInsideDownloadsDir(fileName)) return 0L;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Both mobile and Wi-Fi are allowed. Roaming is controlled separately by
            // allowedOverRoaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(notificationVisibility);
            request.setTitle(title);
            request.setDescription(detail);
            request.setAllowedOverRoaming(allowedOverRoaming);
            request.setVisibleInDownloadsUi(visibleInDownloadsUi);
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            Long id = downloadManager.enqueue(request);
            if (listener != null) {
                pending.put(id, listener);
            }
            // The receiver and the polling task start on the first enqueue and are shared by all
            // later downloads.
            if (receiver == null) {
                startReceiver();
            }

            if (!polling) {
                startPolling();
            }

            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Compares canonical paths so that .. segments and symlinks are resolved first. The separator
     * suffix keeps a sibling such as Downloads2 from passing a plain prefix test against
     * Downloads.
     */
    private static boolean isInsideDownloadsDir(String fileName) throws IOException {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, fileName).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Returns an empty object when the id has no row, which handler treats as no progress. Only
     * the first row is read, since the filter selects a single id.
     */
    public JSONObject queryInfo(long downloadId) {
        JSONObject info = new JSONObject();
        try {
            // 创建查询对象
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

            // 查询下载状态和进度
            Cursor cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                info.put("id", downloadId);
                info.put("title", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                info.put("description", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
                info.put("mimeType", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                info.put("localUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                info.put("mediaProviderUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI)));
                info.put("uri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                info.put("lastModifiedTimestamp", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));

                info.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                info.put("reason", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                info.put("bytesDownloadedSoFar", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                info.put("totalSizeBytes", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            }
            if (cursor != null) cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * enqueue calls this only while receiver is null, so registration happens once unless
     * stopReceiver clears the field.
     */
    public final void startReceiver() {
        receiver = new DownloadService.DownloadCompleteReceiver();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 registration takes an explicit export flag. Exported lets the broadcast
            // sent by the system download provider reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean polling = false;

    /**
     * Runs immediately, then every 50 ms. Each run queries every pending id and posts the result
     * as message 1, so listeners are called on handler's looper rather than on the scheduler
     * thread.
     */
    public final void startPolling() {
        polling = true;
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Long, DownloadListener2> entry : pending.entrySet()) {
                    if (entry.getValue() == null) continue;
                    Long id = entry.getKey();
                    JSONObject downloadInfo = queryInfo(id);
                    handler.sendMessage(handler.obtainMessage(1, downloadInfo));
                }
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Removes the download from DownloadManager and drops its listener, so neither polling nor the
     * receiver reports it afterwards.
     */
    public void cancel(Long id) {
        downloadManager.remove(id);
        pending.remove(id);
    }

    /**
     * shutdown lets a run in progress finish but cancels all future periodic runs of the polling
     * task.
     */
    public final void stopPolling() {
        polling = false;
        if (!scheduler.isShutdown()) scheduler.shutdown();
    }

    /**
     * Unregistering a receiver that is not registered throws, so the field is nulled only after
     * success and any exception is swallowed.
     */
    public final void stopReceiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // downloadManager is fetched here, not in onCreate, so enqueue, queryInfo and cancel work
        // only after a client has bound.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so the binder exists by the time onBind returns it.
        binder = new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued progress messages are dropped first, then the polling task is stopped and the
        // receiver is unregistered.
        handler.removeCallbacksAndMessages(null);
        stopPolling();
        stopReceiver();
    }
}
