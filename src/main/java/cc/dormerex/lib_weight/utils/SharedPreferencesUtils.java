package cc.dormerex.lib_weight.utils;

import cc.dormerex.lib_weight.WeightHelper;

import chihane.utils.Prefs;

public class SharedPreferencesUtils {

    private static final String ZQ_PORT = "ZQ_PORT";
    private static final String WEIGHT_MAC = "WEIGHT_MAC";

    public static void writeZqPort(String port) {
        // Writes are silently dropped until WeightHelper has an application.
        if (WeightHelper.getApplication() == null)
            return;
        Prefs.put(WeightHelper.getApplication(), ZQ_PORT, port);
    }

    public static String getZqPort() {
        // Without an application, returns the same default port as an unset preference.
        if (WeightHelper.getApplication() == null)
            return "ttyS4:9600";
        return Prefs.get(WeightHelper.getApplication(), ZQ_PORT, "ttyS4:9600");
    }

    public static void writeMac(String mac) {
        if (WeightHelper.getApplication() == null)
            return;
        Prefs.put(WeightHelper.getApplication(), WEIGHT_MAC, mac);
    }

    public static String getMac() {
        if (WeightHelper.getApplication() == null)
            return "";
        return Prefs.get(WeightHelper.getApplication(), WEIGHT_MAC, "");
    }

}
