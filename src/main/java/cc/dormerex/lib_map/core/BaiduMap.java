/*
 * Locating contract: getLocation reports one fix or failure; destroy releases it.
 */
package cc.dormerex.lib_map.core;

/**
 * The BaiduMap plugin's locating engine.
 */
public interface BaiduMap {

    void getLocation(BaiduCore.BaiduLocationCallback callback);

    void destroy();
}
