/*
 * Builds the JVerification one-click login page configuration: a dialog-themed authorization page
 * with its own title and an "other phone number" link added as custom views. buildUiConfig sizes
 * the custom views through dp2px and turns the privacy checkbox's starting state off for the
 * "huawei" channel. It also wires the link's tap to the caller's LoginCallback.onError. The brand
 * text from BrandInfo appears in both the title and the privacy sentence.
 */
package login;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dormerex.lib_jg.R;

import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;

import io.sentry.android.core.SentryLogcatAdapter;

import app.channel.ChannelUtils;

public abstract class LoginUiFactory {
    /**
     * Converts dp to whole pixels using the display density, rounding half up; e.g. 30 dp at
     * density 2.75 gives 82.5 + 0.5 = 83. If reading the density throws, the dp value is returned
     * truncated, as if the density were 1.
     */
    public static int dp2px(Context context, float dp) {
        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dp;
        }
        return (int) (dp * density + 0.5f);
    }

    public static JVerifyUIConfig buildUiConfig(Context context, OneClickLogin.LoginCallback callback, BrandInfo brand) {
        boolean isCheckStatus = true;
        // Only the "huawei" channel starts with the privacy box unchecked; every other channel
        // starts with it checked.
        if (ChannelUtils.getChannel(context).equals("huawei")) {
            //华为渠道处理
            isCheckStatus = false;
        }
        TextView textView = new TextView(context);
        textView.setText("登录注册示例" + brand.brand);
        textView.setTextSize(18);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(0xff333333);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Custom view LayoutParams take pixels, so their margins and sizes go through dp2px,
        // unlike the builder offsets, which are passed as plain numbers.
        textParams.setMargins(0, dp2px(context, 30), 0, 0);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(textParams);
        TextView otherPhone = new TextView(context);
        otherPhone.setText("其他手机号");
        otherPhone.setTextSize(14);
        otherPhone.setTextColor(0xff999999);
        otherPhone.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        otherPhone.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams ppParams = new RelativeLayout.LayoutParams(dp2px(context, 90), dp2px(context, 40));
        ppParams.setMargins(0, dp2px(context, 217), 0, 0);
        ppParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        otherPhone.setLayoutParams(ppParams);
        //授权页面
        JVerifyUIConfig.Builder loginPhoneNumberBuilders = new JVerifyUIConfig.Builder()
                .setNavText("手机号一键登录")
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setNavHidden(true)
                .setNumFieldOffsetY(85)
                .setNumberColor(0xff333333)
                .setNumberSize(32)
                .setLogBtnImgPath("jverification_login_btn_bg")
                .setLogBtnTextColor(0xffffffff)
                .setLogBtnText("本机手机号一键登录")
                .setLogBtnTextSize(14)
                .setLogBtnTextBold(true)
                .setLogBtnOffsetY(157)
                .setLogBtnWidth(228)
                .setLogBtnHeight(50)
                .setAppPrivacyColor(0xffBBBCC5, 0xff8998FF)
                .setPrivacyText("同意《", String.format("》并授权示例%s获取本机号码", brand.brand))
                .setPrivacyCheckboxHidden(false)
                .setPrivacyTextCenterGravity(true)
                .setPrivacyTextSize(12)
                .setPrivacyCheckboxSize(14)
                .setPrivacyMarginL(20)
                .setPrivacyMarginR(20)
                .setPrivacyTopOffsetY(277)
                .setPrivacyState(isCheckStatus)
                .setCheckedImgPath(null)
                .setNeedCloseAnim(true)
                .setNeedStartAnim(true)
                .overridePendingTransition(R.anim.activity_slide_enter_bottom, R.anim.activity_slide_exit_bottom)
                .setDialogTheme(315, 329, 0, 0, false)
                .addCustomView(textView, false, new JVerifyUIClickCallback() {
                    // Taps on the title view are ignored.
                    @Override
                    public void onClicked(Context context, View view) {

                    }
                })
                .addCustomView(otherPhone, true, new JVerifyUIClickCallback() {
                    // A tap on the link is reported as onError with the literal "otherPhone"
                    // rather than onFail, so callers can tell it apart from a failed login.
                    @Override
                    public void onClicked(Context context, View view) {
                        SentryLogcatAdapter.i("abc", "点击了");
                        callback.onError("otherPhone");
                    }
                });
        // A new config is built on every call; OneClickLogin calls this twice per login attempt.
        return loginPhoneNumberBuilders.build();
    }


}
