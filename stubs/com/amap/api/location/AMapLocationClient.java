// Stand-in for AMap's location client (the SDK is not served): holds the privacy statements the
// app makes before any location use, and locates through Android's LocationManager: GPS and
// network providers in Hight_Accuracy mode, network in Battery_Saving, GPS in Device_Sensors.
// Each fix reaches every listener set, on the main thread. A once request stops at its first
// fix, or fails after ONCE_TIMEOUT_MS. Address, Wi-Fi scan and mock options are only kept.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
    public static final long ONCE_TIMEOUT_MS = 30000;
    public static boolean privacyShown = false;
    public static boolean privacyContained = false;
    public static boolean privacyAgreed = false;

    public final LocationManager manager;
    public final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LocationListener fixes = location -> deliver(new AMapLocation(location));
    public final Runnable timeout = () -> fail(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "no fix before the time-out");
    public AMapLocationClientOption option = new AMapLocationClientOption();
    public boolean started = false;

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown;
        privacyContained = contained;
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    /**
     * Nothing here reads the privacy flags, so construction never fails; AMap's constructor throws
     * when updatePrivacyShow and updatePrivacyAgree have not been called first.
     */
    public AMapLocationClient(Context context) throws Exception {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        List<String> providers = new ArrayList<>();
        for (String provider : option.getLocationMode().providers) {
            if (manager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            handler.post(() -> fail(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no location provider enabled"));
            return;
        }
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, option.getInterval(), 0, fixes, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            handler.post(() -> fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.getMessage()));
            return;
        }
        if (option.isOnceLocation()) {
            handler.postDelayed(timeout, ONCE_TIMEOUT_MS);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(timeout);
        manager.removeUpdates(fixes);
    }

    /**
     * The newest fix any provider holds, or null.
     */
    public AMapLocation getLastKnownLocation() {
        Location newest = null;
        try {
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : new AMapLocation(newest);
    }

    public final void fail(int errorCode, String errorInfo) {
        stopLocation();
        deliver(new AMapLocation(errorCode, errorInfo));
    }

    public final void deliver(AMapLocation location) {
        if (option.isOnceLocation()) {
            stopLocation();
        }
        for (AMapLocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
