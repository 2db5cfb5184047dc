// Stand-in for the Douyin OpenSDK's request base (not served).
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseReq {
    public String callerLocalEntry;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("douyin.type", getType());
        bundle.putString("douyin.callerLocalEntry", callerLocalEntry);
    }
}
