/*
 * Builds the JVerification authorisation dialog configs, one for portrait and one for landscape,
 * from a Context and a VerifyAppData. Each config hides the logo and places the number, slogan,
 * login button and privacy text by vertical offsets. Each also adds a header row holding an empty
 * ImageView and a bold title, plus a close icon pinned to the top-right corner. dp2Pix converts
 * only the custom views' margins to pixels; builder offsets and sizes are passed as plain numbers.
 */
package cc.dormerex.lib_jg.verify;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dormerex.lib_jg.R;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;

public class JVerifyUtils {

    public static class VerifyAppData {
        /**
         * Default name appended after "禾木" in both the header title and the privacy text; callers
         * can overwrite this public field.
         */
        public String appName = "批发易";
    }

    public static JVerifyUIConfig getDialogPortraitConfig(Context context, VerifyAppData appData) {
        // Portrait dialog theme with 300 and 300 as its sizes and zero offsets; the landscape
        // config passes 480 and 0 instead.
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder()
                .setDialogTheme(300, 300, 0, 0, false);

        builder.setLogoHidden(true);//设置logo不显示

        builder.setNavTransparent(true);//授权页导航栏透明

        //隐私协议条款
        builder.setAppPrivacyColor(0xFFBBBCC5, 0xFF8998FF);//设置协议颜色（原色，选中颜色）

        //设置手机号码
        builder.setNumFieldOffsetY(104);//设置距离Y轴距离
        builder.setNumberColor(0xFF222328);//设置文字颜色

        //标语
        builder.setSloganOffsetY(135);//设置距离Y轴距离
        builder.setSloganTextColor(0xFFD0D0D9);//设置字体颜色

        //登陆按钮
        builder.setLogBtnOffsetY(161);//设置距离Y轴距离
        builder.setLogBtnImgPath("selector_btn_normal");//设置按钮图片
        builder.setLogBtnText("一键登录");//设置按钮文字
        builder.setLogBtnHeight(44);//设置高度
        builder.setLogBtnWidth(240);//设置宽度

        //协议
        builder.setPrivacyOffsetX(45);//设置距离X轴距离
        builder.setPrivacyOffsetY(15);//设置距离Y轴距离
        // With the default appName, the trailing privacy text reads "》并授权禾木批发易获取本机号码". The
        // checkbox is explicitly shown.
        builder.setPrivacyText("同意《", "》并授权禾木"+appData.appName+"获取本机号码").setPrivacyCheckboxHidden(false);

        builder.setPrivacyTextCenterGravity(true);//设置协议区域居中对齐
        builder.setPrivacyCheckboxSize(24);//设置单选框大小
        builder.setPrivacyTextSize(12);//设置协议文字大小

        // Header row: a LinearLayout, horizontal by default, holding an image and the title,
        // placed 50dp below the top and centred horizontally in a RelativeLayout parent.
        LinearLayout container = new LinearLayout(context);
        // ActionBar.LayoutParams.WRAP_CONTENT is the inherited ViewGroup constant, so it is valid
        // for both the RelativeLayout and LinearLayout params here.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so dp values go through dp2Pix. At density 3, 50dp becomes 150.5
        // and then 150px.
        layoutParams.setMargins(0, dp2Pix(context, 50), 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_LTR);
        container.setLayoutParams(layoutParams);
        // No drawable is set on this ImageView, so at WRAP_CONTENT it shows nothing and only its
        // margin takes space.
        ImageView imageView = new ImageView(context);
        TextView textView = new TextView(context);
        // The title is "禾木" followed by appName, for example "禾木批发易". setTextSize(float) takes sp,
        // so the size is 19sp.
        textView.setText("禾木" + appData.appName);
        textView.setTextSize(19);
        textView.setTextColor(0xFF000000);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(0, 0, dp2Pix(context, 6), 0);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(0, 0, dp2Pix(context, 4), 0);
        container.addView(imageView, imageParams);
        container.addView(textView, textParams);

        // The two custom views pass different flags: false here and true for the close icon;
        // neither gets a click listener.
        builder.addCustomView(container, false, null);


        ImageView imageViewClose = new ImageView(context);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        // The close icon sits 10dp from the top and right edges of the parent.
        closeLayoutParams.setMargins(0, dp2Pix(context, 10), dp2Pix(context, 10), 0);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageViewClose.setLayoutParams(closeLayoutParams);
        imageViewClose.setImageResource(R.drawable.ic_close);
        builder.addCustomView(imageViewClose, true, null);

        // JVerify passes this result as the first argument of setCustomUIWithConfig and the
        // landscape config as the second.
        return builder.build();
    }


    /**
     * Multiplies by display density and adds 0.5 before the int cast, which rounds to the nearest
     * pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28. If reading the resources throws, the dp
     * value is returned unscaled and truncated.
     */
    private static int dp2Pix(Context context, float dp) {
        float dpvalue;
        try {
            float density = context.getResources().getDisplayMetrics().density;
            dpvalue = dp * density + 0.5f;
        } catch (Exception e) {
            dpvalue = dp;
        }
        return (int) dpvalue;
    }

    /**
     * Differs from portrait in several ways: theme sizes are 480 and 0, the number size is 22, and
     * the button is 250 wide. The privacy text is size 10, with no X offset, no checkbox size and
     * no transparent nav bar set.
     */
    public static JVerifyUIConfig getDialogLandscapeConfig(Context context, VerifyAppData appData) {
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder()
                .setDialogTheme(480, 0, 0, 0, false);

        builder.setLogoHidden(true);//设置logo不显示

        //隐私协议条款
        builder.setAppPrivacyColor(0xFFBBBCC5, 0xFF8998FF);//设置协议颜色

        //设置手机号码
        builder.setNumFieldOffsetY(104);//设置距离Y轴距离
        builder.setNumberColor(0xFF222328);//设置文字颜色
        builder.setNumberSize(22);

        //标语
        builder.setSloganOffsetY(135);//设置距离Y轴距离
        builder.setSloganTextColor(0xFFD0D0D9);//设置字体颜色


        //登陆按钮
        builder.setLogBtnOffsetY(161);//设置距离Y轴距离
        builder.setLogBtnImgPath("selector_btn_normal");//设置按钮图片
        builder.setLogBtnText("一键登录");//设置按钮文字
        builder.setLogBtnHeight(44);//设置高度
        builder.setLogBtnWidth(250);//设置宽度

        //协议
        builder.setPrivacyOffsetY(15);//设置距离Y轴距离
        builder.setPrivacyText("同意《", "》并授权禾木" + appData.appName + "获取本机号码").setPrivacyCheckboxHidden(false);
        builder.setPrivacyTextCenterGravity(true);//设置协议区域居中对齐
        builder.setPrivacyTextSize(10);//设置协议文字大小


        LinearLayout container = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Unlike portrait, the header row is not centred; it sits 20dp from the left and 15dp from
        // the top.
        layoutParams.setMargins(dp2Pix(context, 20), dp2Pix(context, 15), 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_LTR);
        container.setLayoutParams(layoutParams);
        ImageView imageView = new ImageView(context);
        TextView textView = new TextView(context);
        textView.setText("禾木" + appData.appName);
        textView.setTextSize(19);
        textView.setTextColor(0xFF000000);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(0, 0, dp2Pix(context, 6), 0);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(0, 0, dp2Pix(context, 4), 0);
        container.addView(imageView, imageParams);
        container.addView(textView, textParams);

        builder.addCustomView(container, false, null);


        ImageView imageViewClose = new ImageView(context);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.setMargins(0, dp2Pix(context, 10), dp2Pix(context, 10), 0);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageViewClose.setLayoutParams(closeLayoutParams);
        imageViewClose.setImageResource(R.drawable.ic_close);
        builder.addCustomView(imageViewClose, true, null);

        return builder.build();
    }


}
