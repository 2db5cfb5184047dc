/*
 * Static save and load of two preference strings, keyed WEIGHT_MAC and ZQ_PORT, through PrefsUtil
 * using WeightManager's context. Each getter returns an empty string when nothing was saved.
 * WeightManager must already hold a context before any of these calls.
 */
package store;

import cc.dormerex.lib_weight.WeightManager;

import util.PrefsUtil;

/**
 * The last scale the app was linked to: the Bluetooth scale's MAC and the all-in-one scale's
 * serial port ("ttyS4:9600"), kept in the app's preferences. Empty until one is saved.
 */
public class DeviceTracker {
    private static final String WEIGHT_MAC = "WEIGHT_MAC";
    private static final String ZQ_PORT = "ZQ_PORT";

    /**
     * Overwrites the previous MAC, so only the latest one is kept.
     */
    public static void track(String mac) {
        PrefsUtil.put(WeightManager.getInstance().getContext(), WEIGHT_MAC, mac);
    }

    public static String getLastMac() {
        return PrefsUtil.get(WeightManager.getInstance().getContext(), WEIGHT_MAC, "");
    }

    public static void saveLastPort(String port) {
        PrefsUtil.put(WeightManager.getInstance().getContext(), ZQ_PORT, port);
    }

    public static String getLastPort() {
        return PrefsUtil.get(WeightManager.getInstance().getContext(), ZQ_PORT, "");
    }
}
