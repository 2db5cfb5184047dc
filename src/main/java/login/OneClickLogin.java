/*
 * Runs a one-click phone-number login. requestLogin checks that JVerification is initialized, asks
 * once for READ_PHONE_STATE and, on first grant, checks that verification is available. loginAuth
 * then shows the configured authorization page and maps its result onto LoginCallback. The granted
 * flag lives only in this instance, so a new OneClickLogin asks again.
 */
package login;

import android.Manifest;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import permission.PermissionRequester;

import cc.dormerex.lib_jg.JgConfig;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.VerifyListener;

import org.json.JSONObject;

public class OneClickLogin {
    private final ComponentActivity activity;
    private final PermissionRequester permissionHelper;
    /**
     * Set only from the permission success path; once it is true, requestLogin skips both the
     * permission request and the checkVerifyEnable check.
     */
    private boolean permissionGranted = false;

    public OneClickLogin(ComponentActivity activity) {
        this.activity = activity;
        permissionHelper = new PermissionRequester(activity);
    }

    public interface LoginCallback {
        void onSuccess(String loginToken);

        void onFail(String message);

        /**
         * Receives "otherPhone" when the user taps the alternative-number link on the login page.
         */
        void onError(String otherPhone);
    }

    private void loginAuth(LoginCallback callback) {

        // Two separately built configs with identical settings are passed as the two UI configs.
        JVerificationInterface.setCustomUIWithConfig(LoginUiFactory.buildUiConfig(activity, callback, JgConfig.getBrandInfo()),
                LoginUiFactory.buildUiConfig(activity, callback, JgConfig.getBrandInfo()));
        JVerificationInterface.loginAuth(activity, new VerifyListener() {
            @Override
            public void onResult(final int code, final String content, String operator, final JSONObject object) {
                // Code 6000 hands content to onSuccess as the login token; code 6002 produces no
                // callback at all; any other code shows the content in a toast and calls onFail.
                if (6000 == code) {
                    callback.onSuccess(content);
                } else {
                    if (6002 != code) {
                        // Only the toast is posted to the UI thread; onFail runs on whatever
                        // thread delivers onResult.
                        activity.runOnUiThread(() -> showError(content));
                        callback.onFail(content);
                    }

                }
            }
        });
    }

    private void showError(String content) {
        Toast.makeText(activity, "错误原因：" + content, Toast.LENGTH_SHORT).show();
    }

    public void requestLogin(LoginCallback callback) {
        // Without a successful SDK init, the call fails at once with "need to init." and no
        // permission is requested.
        if (!JVerificationInterface.isInitSuccess()){
            callback.onFail("need to init.");
            return;
        }
        String[] PERMISSIONS = new String[]{
                Manifest.permission.READ_PHONE_STATE
        };
        if (permissionGranted) {
            loginAuth(callback);
        } else {
            permissionHelper.withReason("读取手机号", "手机一键登录")
                    .request(PERMISSIONS, new PermissionRequester.PermissionCallback2() {
                        @Override
                        public boolean onFail() {
                            callback.onFail("JGERROR");
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            permissionGranted = true;
                            if (JVerificationInterface.checkVerifyEnable(activity)) {
                                loginAuth(callback);
                            } else {
                                activity.runOnUiThread(this::showNetworkTip);
                                callback.onFail("network disabled.");
                            }
                        }

                        private void showNetworkTip() {
                            Toast.makeText(activity, "当前网络环境不支持认证, 请切换到数据流量", Toast.LENGTH_LONG).show();
                        }
                    });
        }

    }
}
