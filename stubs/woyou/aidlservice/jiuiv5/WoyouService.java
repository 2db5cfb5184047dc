// Stand-in for Sunmi's print service itself (a vendor device service: on a Sunmi terminal it is
// another app that drives the built-in printer). It prints nothing: the bytes it is handed are kept
// in PAPER, in order, for a test to read. It is no part of the app's manifest; a test binds it.
package woyou.aidlservice.jiuiv5;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;

public class WoyouService extends Service {
    public static final ByteArrayOutputStream PAPER = new ByteArrayOutputStream();

    private final IWoyouService.Stub binder = new IWoyouService.Stub() {
        @Override
        public void sendRAWData(byte[] data, ICallback callback) {
            synchronized (PAPER) {
                PAPER.write(data, 0, data.length);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
