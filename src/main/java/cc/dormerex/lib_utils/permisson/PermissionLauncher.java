/*
 * Requests runtime permissions through the AndroidX RequestMultiplePermissions contract and
 * reports the outcome through OnPermissionResult. The constructor registers the launcher once.
 * requestPermission answers at once when the platform predates runtime permissions or every
 * permission is already held; otherwise it stores a one-shot listener and launches the system
 * prompt. On denial it calls onFail, and unless that returns true, a non-cancelable dialog offers
 * to open the app's settings page, worded with the text from setPermissionMessage.
 */
package cc.dormerex.lib_utils.permisson;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Map;

public class PermissionLauncher {

    public interface OnPermissionResult{
        /** 请求权限成功 */
        void onSuccess();
        /** 请求权限失败（用户拒绝）; return 是否拦截默认权限弹窗 */
        boolean onFail();
    }

    private final AppCompatActivity mActivity;
    private final ActivityResultLauncher<String[]> permissionLauncher;

    // 自定义提示信息
    private String mMessage;

    private PermissionListener permissionListener;
    private interface PermissionListener{
        void onPermissionSelect(Boolean isGranted);
    }

    public PermissionLauncher(AppCompatActivity activity){
        mActivity = activity;

        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                if (permissionListener != null) {
                    // A single denied entry makes the whole request a failure. A result map with
                    // no entries leaves isGranted true and counts as success.
                    boolean isGranted = true;
                    for (Map.Entry<String, Boolean> x : result.entrySet()) {
                        if(!x.getValue()){
                            isGranted = false;
                        }
                    }
                    permissionListener.onPermissionSelect(isGranted);
                }
            }
        });
    }

    public PermissionLauncher setPermissionMessage(String message){
        mMessage = message;
        return this;
    }

    public AppCompatActivity getActivity(){
        return mActivity;
    }

    /** 判断是否拥有所有权限 */
    public boolean hasPermissions(String[] permissions) {
        // Stops at the first permission that is not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** 申请权限 */
    public void requestPermission(String permission, OnPermissionResult onPermissionResult){
        requestPermission(new String[]{permission}, onPermissionResult);
    }

    /** 申请权限 */
    public void requestPermission(String[] permissions, OnPermissionResult onPermissionResult){
        // SDK版本小于23，不是动态权限，直接判定为申请成功
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionResult.onSuccess();
        }else{
            if(hasPermissions(permissions)){
                // 已经拥有权限
                onPermissionResult.onSuccess();
            }else{
                // The outcome is posted back to the looper of the thread that called
                // requestPermission, so the callbacks run there rather than inside the result
                // callback.
                Handler handler = new Handler(Looper.myLooper());
                // Each request replaces the stored listener, so only the most recent request hears
                // the result.
                permissionListener = isGranted -> handler.post(() -> {
                    if(isGranted){
                        onPermissionResult.onSuccess();
                    }else{
                        // A true return from onFail means the caller handles the denial itself,
                        // and the settings dialog is skipped.
                        if(!onPermissionResult.onFail()){
                            showMissingPermissionDialog();
                        }
                    }
                });
                permissionLauncher.launch(permissions);
            }
        }
    }

    private void showMissingPermissionDialog() {
        executeOnMainThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Without a custom message, the dialog names the missing permission only in general
            // terms.
            String message = mMessage == null ? "必要" : mMessage;

            // 拒绝了权限
            builder.setTitle("提示");
            builder.setMessage("当前应用缺少"+ message +"权限。请点击\"设置\"-\"权限\"-打开所需权限。");

            builder.setNegativeButton("取消", (a, i)->{});
            builder.setPositiveButton("设置", (a, i)->{
                startAppSettings();
            });
            builder.setCancelable(false);
            builder.show();
        });
    }

    /** 启动应用的设置，用于用户设置对应的权限 */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details settings action needs the app's package as a package: URI to know which
        // app's page to open.
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    /** 以下为辅助方法 */
    private void executeOnMainThread(Runnable block) {
        mActivity.runOnUiThread(block);
    }
}
