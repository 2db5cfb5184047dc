/*
 * Client-side singleton that binds to DownloadService and forwards enqueue, query and cancel to
 * the bound instance. bind must run first, and the connection completes asynchronously. Until
 * onServiceConnected stores the service, every call falls back to 0L, an empty JSONObject or a
 * no-op.
 */
package cc.dormerex.lib_utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONObject;

public class DownloadClient {
    public static DownloadClient getInstance() {
        return DownloadClient.InstanceHolder.instance;
    }

    /**
     * Holder whose static field builds the shared instance the first time getInstance touches it.
     */
    public static abstract class InstanceHolder {
        public static DownloadClient instance = new DownloadClient();
    }

    public DownloadService service = null;
    public final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            DownloadService.ServiceBinder binder = ((DownloadService.ServiceBinder) iBinder);
            // The cast relies on DownloadService.onBind returning its ServiceBinder. getService
            // hands back the service object itself, so later calls are plain in-process method
            // calls.
            service = binder.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public Long enqueue(JSONObject downloadRequest, DownloadService.DownloadListener2 listener) {
        if (service == null) {
            return 0L;
        }
        return service.enqueue(downloadRequest, listener);
    }

    public void bind(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        final int SERVICE_USE_POWER = Context.BIND_AUTO_CREATE;
        context.bindService(intent, connection, SERVICE_USE_POWER);
    }

    public JSONObject query(Long id) {
        if (service == null) {
            return new JSONObject();
        }
        return service.queryInfo(id);
    }

    public void cancel(long id) {
        if (this.service == null) return;
        this.service.cancel(id);
    }
}
