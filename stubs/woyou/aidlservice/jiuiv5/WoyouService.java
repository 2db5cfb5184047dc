// Stand-in for Sunmi's print service itself (a vendor device service: on a Sunmi terminal it is
// another app that drives the built-in printer). It prints nothing: the bytes it is handed, and the
// UTF-8 bytes of the texts and codes it is asked to print, are kept in PAPER, in order, for a test
// to read; font size and alignment leave no mark. It is no part of the app's manifest; a test
// binds it.
package woyou.aidlservice.jiuiv5;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Every print call ends in sendRAWData, which appends to PAPER while holding PAPER's lock, so
 * writes from concurrent binder calls don't interleave. The callback is never invoked.
 */
public class WoyouService extends Service {
    public static final ByteArrayOutputStream PAPER = new ByteArrayOutputStream();

    private final IWoyouService.Stub binder = new IWoyouService.Stub() {
        @Override
        public void sendRAWData(byte[] data, ICallback callback) {
            synchronized (PAPER) {
                PAPER.write(data, 0, data.length);
            }
        }

        @Override
        public void setFontSize(float size, ICallback callback) {
        }

        @Override
        public void setAlignment(int alignment, ICallback callback) {
        }

        @Override
        public void printText(String text, ICallback callback) {
            sendRAWData(text.getBytes(StandardCharsets.UTF_8), callback);
        }

        @Override
        public void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) {
            sendRAWData(data.getBytes(StandardCharsets.UTF_8), callback);
        }

        @Override
        public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
            sendRAWData(data.getBytes(StandardCharsets.UTF_8), callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
