/*
 * Holds process-wide JVerification setup. initApplication stores the app data in a static field
 * and starts the SDK, getAppData hands that data to JVerify's dialog configs, and createJVerify
 * builds a JVerify for an activity.
 */
package cc.dormerex.lib_jg.verify;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cn.jiguang.verifysdk.api.JVerificationInterface;

public class JVerifyHelper {

    private final static String TAG = "JVerifyHelper";
    /**
     * Null until initApplication runs; the dialog configs read appName from it.
     */
    private static JVerifyUtils.VerifyAppData mAppData;

    public static void initApplication(Application application, JVerifyUtils.VerifyAppData appData) {
        mAppData = appData;
        JVerificationInterface.init(application);
    }

    public static JVerifyUtils.VerifyAppData getAppData() {
        return mAppData;
    }

    public static JVerify createJVerify(AppCompatActivity activity){
        return new JVerify(activity);
    }

}
