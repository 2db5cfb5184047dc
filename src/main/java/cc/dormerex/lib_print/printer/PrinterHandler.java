/*
 * Base for platform printer handlers. scan, connect, disconnect, release and print are no-op hooks
 * that subclasses override. The one-argument print funnels into the two-argument one with a
 * callback that ignores both outcomes. The launchers come from PrinterFactory, the activity is
 * reached through the permission launcher, and executeOnMainThread posts work to that activity's
 * main looper.
 */
package cc.dormerex.lib_print.printer;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public abstract class PrinterHandler {

    protected PermissionLauncher permissionLauncher;
    protected ActivityLauncher activityLauncher;

    public PrinterHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        this.activityLauncher = activityLauncher;
        this.permissionLauncher = permissionLauncher;
    }

    protected AppCompatActivity getActivity() {
        return permissionLauncher.getActivity();
    }

    /**
     * 执行打印任务
     * @param data
     */
    public void print(String data) {
        // Callers that do not care about the result still go through the overridable two-argument
        // print, so a subclass implements printing in one place.
        print(data, new PrinterPrintCallback() {
            @Override
            public void onPrintSuccess() {
            }

            @Override
            public void onPrintFail(String msg) {
            }
        });
    }

    /**
     * 执行打印任务
     * @param data
     * @param callback
     */
    public void print(String data, PrinterPrintCallback callback) {
    }


    /**
     * 系统扫描设备
     */
    public void scan() {
    }

    /**
     * 连接设备
     */
    public void connect() {
    }

    /**
     * 断开链接
     */
    public void disconnect() {
    }

    /**
     * 释放资源
     */
    public void release() {
    }

    /**
     * Builds a Handler on the activity's main looper on each call. The runnable runs on the UI
     * thread after the caller returns, even when the caller is already on that thread.
     */
    protected void executeOnMainThread(Runnable runnable) {
        new Handler(getActivity().getMainLooper()).post(runnable);
    }
}
