// Stand-in for Alibaba EMAS push (not served): the callback its calls answer through.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
