/*
 * Stores the balance port and a scale MAC through PrefsUtil under fixed keys, using
 * WeightManager's context. Without a context, getters return their defaults ("ttyS4:9600" for the
 * port, "" for the MAC).
 */
package cc.dormerex.lib_weight.utils;

import cc.dormerex.lib_weight.WeightManager;

import util.PrefsUtil;

public class SharedPreferencesUtils {

    private static final String ZQ_PORT = "ZQ_PORT";
    private static final String WEIGHT_MAC = "WEIGHT_MAC";

    public static void writeZqPort(String port) {
        // Writes are silently dropped until WeightManager has a context.
        if (WeightManager.getInstance().getContext() == null)
            return;
        PrefsUtil.put(WeightManager.getInstance().getContext(), ZQ_PORT, port);
    }

    /**
     * The same default on both paths gives callers a port string even before any port is saved.
     */
    public static String getZqPort() {
        if (WeightManager.getInstance().getContext() == null)
            return "ttyS4:9600";
        return PrefsUtil.get(WeightManager.getInstance().getContext(), ZQ_PORT, "ttyS4:9600");
    }

    public static void writeMac(String mac) {
        if (WeightManager.getInstance().getContext() == null)
            return;
        PrefsUtil.put(WeightManager.getInstance().getContext(), WEIGHT_MAC, mac);
    }

    /**
     * An empty result means no MAC has been stored or no context is set yet.
     */
    public static String getMac() {
        if (WeightManager.getInstance().getContext() == null)
            return "";
        return PrefsUtil.get(WeightManager.getInstance().getContext(), WEIGHT_MAC, "");
    }

}
