/*
 * Process-wide setup for JiGuang login: the brand goes to JgConfig before the verify SDK is
 * started with the application.
 */
package cc.dormerex.lib_jg;

import android.app.Application;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import login.BrandInfo;

public class JgHelper {
    /**
     * Must run before any login: stores the brand for the login page and initialises the verify
     * SDK.
     */
    public static void init(Application application, BrandInfo brandInfo) {
        JgConfig.setBrandInfo(brandInfo);
        JVerificationInterface.init(application);
    }
}
