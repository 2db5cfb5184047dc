/*
 * Exposes QR scanning to the web layer under the plugin name QrCode, forwarding each scan call to
 * a QrCapture and answering the call with the scanned text or the failure message.
 */
package cc.dormerex.lib_qrcode;

import cc.dormerex.lib_qrcode.core.QrCapture;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QrCode")
public class QrCaptureCapPlugin extends Plugin {
    private QrCapture qrCapture;

    @Override
    public void load() {
        super.load();
        // qrCapture is assigned only here, so scan depends on load having run first on the
        // bridge's activity.
        qrCapture = new QrCapture(getBridge().getActivity());
    }

    @PluginMethod
    public void scan(final PluginCall call) {
        qrCapture.scan(new QrCapture.ScanCallback() {
            @Override
            public void onScanSuccess(String result) {
                JSObject cb = new JSObject();
                cb.put("value", result);
                call.resolve(cb);
            }

            @Override
            public void onScanFail(String msg) {
                call.reject(msg);
            }
        });
    }
}
