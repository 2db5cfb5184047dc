// Stand-in for JVerification, JiGuang's one-click phone login (not served). Verification is
// possible only on mobile data, as with the real SDK; loginAuth then always refuses with 6001,
// since no operator can be reached here to read the SIM's number.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class JVerificationInterface {
    private static boolean initSuccess = false;
    public static JVerifyUIConfig portraitConfig;
    public static JVerifyUIConfig landscapeConfig;

    public static void init(Context context) {
        // Any non-null context counts as a successful init here, with nothing sent anywhere; the
        // SDK's own init registers the app with JiGuang's servers and can fail.
        initSuccess = context != null;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public static void loginAuth(Context context, VerifyListener listener) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean simReady = telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
        listener.onResult(6001, simReady ? "operator not reachable" : "no SIM card", null, null);
    }

    /** The answer of loginAuth in its three-argument form (lib_jg.verify.JVerify). */
    public interface ResultListener {
        void onResult(int code, String content, String operator);
    }

    public static void loginAuth(Context context, ResultListener listener) {
        loginAuth(context, (code, content, operator, operatorReturn) -> listener.onResult(code, content, operator));
    }
}
