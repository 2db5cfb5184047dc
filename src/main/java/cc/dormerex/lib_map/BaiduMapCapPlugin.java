/*
 * Exposes a plugin named BaiduMap with one call, getLocation, to the web layer. load gets a
 * BaiduMap for the activity from BaiduMapHelper. getLocation turns its callback into either
 * latitude and longitude data or an error on the same call, and handleOnDestroy destroys the
 * instance.
 */
package cc.dormerex.lib_map;

import cc.dormerex.lib_map.core.BaiduCore;
import cc.dormerex.lib_map.core.BaiduMap;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BaiduMap")
public class BaiduMapCapPlugin extends Plugin {

    private BaiduMap implement;

    @Override
    public void load() {
        super.load();
        implement = BaiduMapHelper.getBaiduMap(getActivity());

    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        implement.getLocation(new BaiduCore.BaiduLocationCallback() {
            @Override
            public void onSuccess(double latitude, double longitude) {
                // The web caller reads the coordinates from the keys "latitude" and "longitude".
                JsonParams data = new JsonParams();
                data.put("latitude",latitude);
                data.put("longitude",longitude);
                call.successWithData(data);
            }

            @Override
            public void onFail(String msg) {
                call.sendError(msg);
            }
        });
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // implement is assigned only in load, so destroy relies on load having run first.
        implement.destroy();
    }
}
