// Stand-in for the Douyin OpenSDK's response base (not served): errorCode 0 is success.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt("douyin.errorCode");
        errorMsg = bundle.getString("douyin.errorMsg");
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt("douyin.type", getType());
        bundle.putInt("douyin.errorCode", errorCode);
        bundle.putString("douyin.errorMsg", errorMsg);
    }
}
