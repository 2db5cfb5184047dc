// Stand-in for the Alipay SDK's AuthTask (not served): sign-in without Alipay ends as cancelled,
// like PayTask, whose answer() a test may change.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthTask {
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.outcome(REQUESTS, authInfo);
    }
}
