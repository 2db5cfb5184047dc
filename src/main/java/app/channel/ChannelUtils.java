/*
 * Reads build-time configuration from the app manifest and checks device location settings, using
 * a Context passed in each time and keeping no state. The channel lookup only passes the
 * UM_CHANNEL key to the meta-data reader, which falls back to "official" when the lookup throws.
 */
package app.channel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * 渠道工具类
 */
public abstract class ChannelUtils {

    /**
     * 获取渠道
     */
    public static String getChannel(Context context) {
        return getMetaDataValue(context, "UM_CHANNEL");
    }

    /**
     * 读取应用 meta-data 中的字符串值，读取失败时返回 "official"
     */
    public static String getMetaDataValue(Context context, String metaKey) {
        String apiKey;
        try {
            // If the application has no meta-data bundle, metaData is null and the resulting
            // exception lands in the catch, giving "official"; a bundle that lacks the key returns
            // null instead of the fallback.
            apiKey = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString(metaKey);
        } catch (Exception e) {
            e.printStackTrace();
            apiKey = "official";
        }

        return apiKey;
    }

    /**
     * 判断定位是否可用，品牌以 zhiq 开头的手机始终返回可用
     *
     * @return true GPS 或网络定位已开启
     */
    public static boolean isLocationEnabled(Context mContext) {
        // Lowercasing first makes the brand prefix match case-insensitive, and matching devices
        // skip every system check below.
        String brandModel = Build.BRAND.toLowerCase();
        if (brandModel.startsWith("zhiq")) {
            return true;
        } else {
            // Devices without location hardware report disabled before the LocationManager is even
            // asked.
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                return false;
            }
            LocationManager locationManager = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
            boolean GPS_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider being on is enough; only both off yields false.
            if (GPS_enable || network_enable) {
                return true;
            } else {

                return false;
            }
        }
    }

}
