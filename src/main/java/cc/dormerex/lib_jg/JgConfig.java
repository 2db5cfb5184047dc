/*
 * Keeps one brand in a static field; it is null before JgHelper.init, and a later set replaces it.
 */
package cc.dormerex.lib_jg;

import login.BrandInfo;

/**
 * The brand JgHelper.init was given, read by the login page's texts.
 */
public class JgConfig {
    private static BrandInfo brandInfo;

    public static void setBrandInfo(BrandInfo info) {
        brandInfo = info;
    }

    public static BrandInfo getBrandInfo() {
        return brandInfo;
    }
}
