// Stand-in for Umeng's analytics agent (analytics is not rebuilt): it only holds the signed-in
// profile the app reports, and sends nothing.
package com.umeng.analytics;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    public static String provider = null;
    public static String userId = null;
    public static final Map<String, String> profile = new HashMap<>();

    public static void onProfileSignIn(String provider, String userId) {
        MobclickAgent.provider = provider;
        MobclickAgent.userId = userId;
    }

    public static void userProfile(String key, Object value) {
        profile.put(key, String.valueOf(value));
    }

    public static void onProfileSignOff() {
        provider = null;
        userId = null;
        profile.clear();
    }
}
