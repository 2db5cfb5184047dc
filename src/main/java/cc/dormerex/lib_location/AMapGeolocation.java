/*
 * Wraps the AMap location SDK to give permission checks, an age-filtered last known fix,
 * continuous updates and one-shot requests. ensureClient lazily builds two clients together:
 * client serves continuous updates through continuousListener, and onceClient serves single
 * requests through onceListener. Each request method follows the same order: check permissions,
 * ensure the clients exist, build an option, register a listener and start. Listeners pass fixes
 * with error code 0 to the LocationCallback. Any other fix, or a null one, becomes a logged
 * failure message. A single-request listener removes itself and stops onceClient after its first
 * result.
 */
package cc.dormerex.lib_location;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.sentry.android.core.SentryLogcatAdapter;
import app.channel.ChannelUtils;

/**
 * 基于高德地图定位 API 的定位实现
 */
public class AMapGeolocation {
    /**
     * Holds the application context rather than the caller's, so a passed Activity is not kept
     * alive by this object.
     */
    public final Context context;
    /**
     * Created lazily by ensureClient; stays null when construction failed, which every request
     * method checks before use.
     */
    public AMapLocationClient client = null;
    // Single requests run on a client of their own, so they neither replace nor stop a watch.
    public AMapLocationClient onceClient = null;

    // 单次定位与连续定位的监听器
    public AMapLocationListener onceListener;
    /**
     * Non-null only while continuous updates are registered; isContinuousRunning and
     * clearLocationUpdates rely on that.
     */
    public AMapLocationListener continuousListener;

    public AMapGeolocation(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Calling this may create both clients as a side effect.
     */
    public boolean isAvailable() {
        ensureClient();
        return client != null;
    }

    /**
     * Access counts as granted when either fine or coarse location is granted (0 is
     * PackageManager.PERMISSION_GRANTED). Only when both are denied is the failure reported to the
     * callback, which may be null, and logged.
     */
    public final boolean checkPermissions(LocationCallback callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != 0
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            // 无定位权限
            String errorMsg = "Location permissions not granted (AMap)";
            if (callback != null) {
                callback.onFailure(errorMsg);
            }
            SentryLogcatAdapter.e("AMapGeolocation", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 停止当前所有连续定位
     */
    public void clearLocationUpdates() {
        if (client != null) {
            if (continuousListener != null) {
                client.unRegisterLocationListener(continuousListener);
                continuousListener = null;
            }
            // Stops the client even when no listener was registered, so a stale session never
            // keeps running.
            client.stopLocation();
        }
        SentryLogcatAdapter.i("AMapGeolocation", "clearLocationUpdates (AMap)");
    }

    /**
     * 获取不超过指定时长的最后一次定位
     */
    public com.amap.api.location.AMapLocation getLastLocation(int maxAgeMillis) {
        // Passes a null callback, so a missing permission only logs and yields null.
        if (!checkPermissions(null)) {
            return null;
        }
        ensureClient();
        if (client == null) {
            SentryLogcatAdapter.w("AMapGeolocation", "getLastLocation: AMapLocationClient 未初始化");
            return null;
        }
        com.amap.api.location.AMapLocation location = client.getLastKnownLocation();
        if (location != null && location.getErrorCode() == 0) {
            long now = System.currentTimeMillis();
            // With maxAgeMillis 60000, a fix taken 30000 ms ago is returned; one taken 90000 ms
            // ago yields null without a log line.
            if (now - location.getTime() <= maxAgeMillis) {
                return location;
            }
        } else {
            SentryLogcatAdapter.w("AMapGeolocation", "getLastLocation: 未获取到有效的最后一次定位信息");
        }
        return null;
    }

    public final void ensureClient() {
        if (client == null) {
            try {
                // Both clients are built in one step, so the null check on client alone decides
                // whether creation is attempted again.
                client = new AMapLocationClient(context);
                onceClient = new AMapLocationClient(context);
            } catch (Exception e) {
                SentryLogcatAdapter.e("AMapGeolocation", "AMapLocationClient 初始化失败", e);
                // Resetting to null lets a later call retry construction.
                client = null;
            }
        }
    }

    public Boolean isLocationEnabled() {
        return ChannelUtils.isLocationEnabled(context);
    }

    public boolean isContinuousRunning() {
        // True only when a listener is registered and the SDK reports the client started.
        return continuousListener != null && client.isStarted();
    }

    /**
     * 开启连续定位
     * @param highAccuracy 是否启用高精度模式
     * @param intervalMillis 定位间隔（毫秒）
     * @param callback 定位回调
     */
    public void startLocationUpdates(boolean highAccuracy, int intervalMillis,
                                            LocationCallback callback) {
        if (!checkPermissions(callback)) return;

        ensureClient();
        if (client == null) {
            callback.onFailure("AMapLocationClient 未初始化");
            return;
        }
        // Clears the previous listener first; otherwise it would also receive fixes from the new
        // session.
        clearLocationUpdates();

        AMapLocationClientOption option = new AMapLocationClientOption();
        if (highAccuracy) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }
        option.setOnceLocation(false);
        option.setNeedAddress(false);
        option.setWifiScan(true);
        option.setMockEnable(false);
        // For example, 500 ms becomes 1000 ms, while 5000 ms stays unchanged.
        option.setInterval(Math.max(intervalMillis, 1000)); // 限制最小间隔为1秒
        client.setLocationOption(option);

        // The listener captures this call's callback, so each restart reports to the newest caller
        // only.
        continuousListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(com.amap.api.location.AMapLocation location_) {
                if (callback != null) {
                    if (location_ != null && location_.getErrorCode() == 0) {
                        callback.onSuccess(location_);
                    } else {
                        String errorMsg = "连续定位失败," + (location_ == null ? "null" :
                                location_.getErrorCode() + ": " + location_.getErrorInfo());
                        SentryLogcatAdapter.e("AMapGeolocation", errorMsg);
                        callback.onFailure(errorMsg);
                    }
                }
            }
        };
        client.setLocationListener(continuousListener);
        client.startLocation();
    }

    /**
     * 获取单次定位
     * @param highAccuracy 是否启用高精度模式
     * @param callback 定位回调
     */
    public void requestSingleLocation(boolean highAccuracy, LocationCallback callback) {
        if (!checkPermissions(callback)) return;

        ensureClient();
        if (client == null) {
            callback.onFailure("AMapLocationClient 未初始化");
            return;
        }

        AMapLocationClientOption option = new AMapLocationClientOption();
        if (highAccuracy) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }
        option.setOnceLocation(true);
        option.setNeedAddress(false);
        option.setWifiScan(true);
        option.setMockEnable(false);
        // Configures onceClient only, so a running watch keeps its interval and mode.
        onceClient.setLocationOption(option);

        onceListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(com.amap.api.location.AMapLocation location) {
                if (callback != null) {
                    if (location != null && location.getErrorCode() == 0) {
                        callback.onSuccess(location);
                    } else {
                        String errorMsg = "定位失败," + (location == null ? "null" :
                                location.getErrorCode() + ": " + location.getErrorInfo());
                        SentryLogcatAdapter.e("AMapGeolocation", errorMsg);
                        callback.onFailure(errorMsg);
                    }
                    // Detaches after the first result because a one-shot request reports only
                    // once.
                    onceClient.unRegisterLocationListener(this);
                    // Goes through clearOnceUpdates, which clears onceListener and stops
                    // onceClient; a second call then finds no listener and does nothing.
                    onOnceLocationFinished(AMapGeolocation.this);
                }
            }
        };
        onceClient.setLocationListener(onceListener);
        onceClient.startLocation();
    }

    public static void onOnceLocationFinished(AMapGeolocation geolocation) {
        geolocation.clearOnceUpdates();
    }

    /**
     * Stops only while a listener is pending, so repeated calls are harmless.
     */
    public final void clearOnceUpdates() {
        if (onceClient != null) {
            if (onceListener != null) {
                onceClient.unRegisterLocationListener(onceListener);
                onceListener = null;
                onceClient.stopLocation();
            }
        }
    }

    /**
     * onSuccess receives only fixes with error code 0; onFailure receives a readable text that
     * includes the SDK error code and info when available.
     */
    public interface LocationCallback {
        void onSuccess(com.amap.api.location.AMapLocation location);
        void onFailure(String errorMessage);
    }
}
