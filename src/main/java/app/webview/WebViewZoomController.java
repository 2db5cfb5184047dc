/*
 * Sets day/night mode and text zoom on a com.tencent.smtt.sdk WebView, and saves each zoom change
 * through SharedPreferencesUtils using the held Activity.
 */
package app.webview;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;

import cc.dormerex.lib_app.utils.SharedPreferencesUtils;

/**
 * WebView 日/夜模式与字体缩放控制器
 */
public class WebViewZoomController{

    public final Activity activity;

    public WebViewZoomController(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取 WebView 当前的文字缩放（百分比，例如 90、100、110）
     */
    public int getTextZoom(WebView web) {
        return web.getSettings().getTextZoom();
    }

    /**
     * 设置日/夜模式
     */
    public void setDayNightMode(WebView web, boolean isDay) {
          web.getSettingsExtension().setDayOrNight(isDay);
    }

    /**
     * 设置 WebView 文字缩放（百分比）
     */
    public void setTextZoom(WebView web, Integer gearPercent) {
        // gearPercent is unboxed here, so null throws NullPointerException before anything is
        // saved.
        web.getSettings().setTextZoom(gearPercent);
        // 保存到存储
        SharedPreferencesUtils.writeTextZoom(activity,gearPercent);
    }
}
