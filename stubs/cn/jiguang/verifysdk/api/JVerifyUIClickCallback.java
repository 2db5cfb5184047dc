// Stand-in for JVerification's JVerifyUIClickCallback (not served): a tap on a custom view of the
// authorization page.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
