// Stand-in for Alibaba EMAS push's PushServiceFactory (not served): init makes the one
// CloudPushService of the process.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context context) {
        service = new CloudPushService(context);
    }

    public static CloudPushService getCloudPushService() {
        if (service == null) throw new IllegalStateException("PushServiceFactory.init has not run");
        return service;
    }
}
