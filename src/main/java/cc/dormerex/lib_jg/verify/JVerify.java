/*
 * Runs a one-tap phone-number login through the JVerification SDK for one activity. login first
 * requests storage and phone permissions through PermissionLauncher and remembers a grant on the
 * instance. _login then checks SDK initialisation and network support, applies the portrait and
 * landscape dialog configs built from the app data stored by JVerifyHelper, and starts the auth
 * call. The caller's LoginCallback gets the token on success or a short message on failure.
 */
package cc.dormerex.lib_jg.verify;

import android.Manifest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import cn.jiguang.verifysdk.api.JVerificationInterface;

public class JVerify {

    public interface LoginCallback {
        void onSuccess(String token);

        void onFail(String msg);
    }

    private AppCompatActivity mActivity;
    private PermissionLauncher permissionLauncher;
    /**
     * Set only after a successful permission request and never reset, so later logins on this
     * instance skip the request.
     */
    private boolean isGranted=false;

    public JVerify(AppCompatActivity activity) {
        mActivity = activity;
        permissionLauncher=new PermissionLauncher(activity);
    }

    public void login(LoginCallback loginCallback) {
        // From API 30 (VERSION_CODES.R) up the phone permission is READ_PHONE_NUMBERS, below that
        // READ_PHONE_STATE; the array always holds exactly two entries.
        String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Build.VERSION.SDK_INT>=Build.VERSION_CODES.R? Manifest.permission.READ_PHONE_NUMBERS: Manifest.permission.READ_PHONE_STATE};
        if (isGranted){
            _login(loginCallback);
        }else {
            permissionLauncher.requestPermission(permissions, new PermissionLauncher.OnPermissionResult() {
                @Override
                public void onSuccess() {
                    isGranted=true;
                    _login(loginCallback);
                }

                @Override
                public boolean onFail() {
                    loginCallback.onFail("暂无权限");
                    return false;
                }
            });
        }
    }

    private void _login(LoginCallback loginCallback) {

        if (!JVerificationInterface.isInitSuccess()) {
            loginCallback.onFail("JGERROR");
            return;
        }

        // When verification is unavailable, the user sees a long toast and the caller gets onFail,
        // and loginAuth is not reached.
        if (!JVerificationInterface.checkVerifyEnable(mActivity)) {
            executeOnMainThread(() -> Toast.makeText(mActivity, "当前网络环境不支持认证, 请切换到数据流量", Toast.LENGTH_LONG).show());
            loginCallback.onFail("JGERROR");
            return;
        }

        // Both configs read JVerifyHelper.getAppData(), so initApplication must have stored the
        // app data before any login.
        JVerificationInterface.setCustomUIWithConfig(JVerifyUtils.getDialogPortraitConfig(mActivity, JVerifyHelper.getAppData()), JVerifyUtils.getDialogLandscapeConfig(mActivity, JVerifyHelper.getAppData()));

        JVerificationInterface.loginAuth(mActivity, (code, content, extra) -> {
            // Code 6000 hands content to onSuccess as the token. Code 6002 produces no callback at
            // all. Any other code shows the code in a short toast and reports "JGERROR".
            if (6000 == code) {
                loginCallback.onSuccess(content);
            } else if (6002 != code) {
                executeOnMainThread(() -> Toast.makeText(mActivity, "错误代码" + code, Toast.LENGTH_SHORT).show());
                loginCallback.onFail("JGERROR");
            }
        });

    }

    /**
     * Posts to a fresh main-looper Handler so each toast runs on the main thread, whichever thread
     * the SDK callback arrives on.
     */
    private void executeOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


}
