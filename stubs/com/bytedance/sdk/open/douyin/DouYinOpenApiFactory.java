// Stand-in for the Douyin OpenSDK's DouYinOpenApiFactory (not served): init keeps the config the
// OpenApi is later made with.
package com.bytedance.sdk.open.douyin;

public class DouYinOpenApiFactory {
    public static DouYinOpenConfig config;

    public static boolean init(DouYinOpenConfig openConfig) {
        config = openConfig;
        return true;
    }
}
