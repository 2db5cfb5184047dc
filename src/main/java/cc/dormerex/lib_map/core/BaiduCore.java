/*
 * Gives the map plugin a single-fix locator: getLocation asks its own AMapGeolocation for one
 * high-accuracy fix and passes on only latitude and longitude or the error message. destroy ends
 * that one-shot request. Each BaiduCore owns a separate engine from the Location plugin's
 * instance.
 */
package cc.dormerex.lib_map.core;

import android.content.Context;

import com.amap.api.location.AMapLocation;

import cc.dormerex.lib_location.AMapGeolocation;

/**
 * One fix at a time through the Location plugin's engine (AMapGeolocation): its permission check,
 * errors and end of the request.
 */
public class BaiduCore implements BaiduMap {
    private final AMapGeolocation geolocation;

    public BaiduCore(Context context) {
        // A separate engine per BaiduCore, not shared with LocationCapPlugin.
        geolocation = new AMapGeolocation(context);
    }

    @Override
    public void getLocation(BaiduLocationCallback callback) {
        // High accuracy is always requested; the caller cannot turn it off.
        geolocation.requestSingleLocation(true, new AMapGeolocation.LocationCallback() {
            @Override
            public void onSuccess(AMapLocation location) {
                // Everything but latitude and longitude is dropped.
                callback.onSuccess(location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFail(errorMessage);
            }
        });
    }

    @Override
    public void destroy() {
        // Clears only the one-shot request, not continuous updates.
        geolocation.clearOnceUpdates();
    }

    public interface BaiduLocationCallback {
        void onSuccess(double latitude, double longitude);

        void onFail(String msg);
    }
}
