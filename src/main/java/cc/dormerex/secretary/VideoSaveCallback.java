/*
 * Reports the outcome of a background video save from the download thread by posting each result
 * to the activity's UI thread and showing a toast there.
 */
package cc.dormerex.secretary;

import android.text.TextUtils;

import cc.dormerex.lib_album.VideoSaver;

import utils.ToastUtil;

public class VideoSaveCallback implements VideoSaver.VideoSaveCallback {
    public final MainActivity activity;

    public VideoSaveCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(this::showSaveSuccess);
    }

    @Override
    public void onFail(final String err) {
        activity.runOnUiThread(() -> showSaveError(err));
    }

    public final void showSaveSuccess() {
        ToastUtil.show(activity, "已保存至系统相册");
    }

    public final void showSaveError(String message) {
        // A null or empty error message falls back to a generic failure text.
        ToastUtil.show(activity, TextUtils.isEmpty(message) ? "保存视频失败" : message);
    }
}
