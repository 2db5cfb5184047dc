/*
 * Builds an AppInfoData describing the app and device. getInfo reads the app label and version
 * from the PackageManager, the brand and model from Build, a device ID from the Bugly crash
 * reporter, and a serial number from getSN. getSN tries the Build.SERIAL field by reflection, then
 * the ro.serialno system property, then Build.getSerial on API 26 and above. Any exception in
 * getInfo yields an empty AppInfoData in which only platform is set.
 */
package cc.dormerex.lib_app.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Method;

public class AppMethods {
    public static AppInfoData getInfo(Application currentActivity) {
        try {
            PackageInfo pInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
            ApplicationInfo aInfo = currentActivity.getApplicationInfo();
            int stringId = aInfo.labelRes;
            // A labelRes of 0 means the label is a plain string in nonLocalizedLabel rather than a
            // resource. If that string is also null, toString throws and the catch returns the
            // empty instance.
            String appName = stringId == 0 ? aInfo.nonLocalizedLabel.toString() : currentActivity.getString(stringId);
            String version = pInfo.versionName;
            String code = Integer.toString(pInfo.versionCode);
            // On API 28 and above, the long version code replaces the int versionCode string. The
            // long form also carries versionCodeMajor in its upper 32 bits.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = Long.toString(pInfo.getLongVersionCode());
            }
            String devBrand = Build.BRAND;
            String devName = Build.MODEL;
            String devId = CrashReport.getDeviceID(currentActivity);
            String serialNumber = getSN();
            return new AppInfoData(appName , pInfo.packageName , version , code , devBrand , devName , devId , serialNumber);

        } catch (Exception e) {
            return new AppInfoData();
        }
    }

    private static String getSN() {
        String serialNumber = "";
        try {
            Class<?> clazzBuild = Class.forName("android.os.Build");
            String SERIAL = (String) clazzBuild.getDeclaredField("SERIAL").get(null);
            // Empty and "unknown" count as no value, so the next source is tried. A null SERIAL
            // throws here, is ignored, and also falls through.
            if(!(SERIAL.equals("") || SERIAL.equals("unknown"))) {
                return SERIAL;
            }
        } catch (Exception ignored) { }
        try {
            Class <?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String sn = (String) get.invoke(c, "ro.serialno");
            if(!(sn.equals("") || sn.equals("unknown"))) {
                return sn;
            }
            // Here ro.serialno was empty or "unknown". On API 26 and above, getSerial replaces it;
            // without the phone-state permission that call throws, and the method returns "".
            // Below API 26, the empty or "unknown" property value is returned as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sn = Build.getSerial();
            }
            serialNumber = sn;
        } catch (Exception ignored) {

        }
        return serialNumber;
    }

    public static class AppInfoData {
        public String name;
        public String packName;
        public String version;
        public String versionCode;
        public String brand;
        public String model;
        /**
         * Fixed value, set even in the empty instance that getInfo returns on failure.
         */
        public String platform = "Android";
        public String deviceID;
        public String sn;


        public AppInfoData() {

        }

        public AppInfoData(String name, String packName, String version, String versionCode, String brand, String model, String deviceID, String sn) {

            this.name = name;
            this.packName = packName;
            this.version = version;
            this.versionCode = versionCode;
            this.brand = brand;
            this.model = model;
            this.deviceID = deviceID;
            this.sn = sn;
        }
    }
}
