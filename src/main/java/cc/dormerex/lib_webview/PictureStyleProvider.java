/*
 * Supplies the pieces used to set up PictureSelector: a new image compression engine on each call,
 * the shared Glide image engine, and a fully filled selector style. createStyle builds four
 * sub-styles (window animation, main list and preview, title bar, bottom bar). It fills each with
 * resources and pixel sizes resolved against the given Context, then attaches them to one
 * PictureSelectorStyle that it returns.
 */
package cc.dormerex.lib_webview;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DensityUtil;

public abstract class PictureStyleProvider {

    /**
     * Returns a new ImageCompressEngine on every call, unlike getManager.
     */
    public static ImageCompressEngine newConfigBuilder() {
        return new ImageCompressEngine();
    }

    /**
     * Returns the shared GlideImageEngine from its getInstance.
     */
    public static GlideImageEngine getManager() {
        return GlideImageEngine.getInstance();
    }

    /**
     * Colors are resolved from the Context during this call, so the context must be able to reach
     * this module's resources. Each call returns a new style object.
     */
    public static PictureSelectorStyle createStyle(Context context) {
        // 相册主题
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

        PictureWindowAnimationStyle windowAnimationStyle = new PictureWindowAnimationStyle();
        windowAnimationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        windowAnimationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);
        selectorStyle.setWindowAnimationStyle(windowAnimationStyle);// 相册/预览窗口的进出动画

        // The grid uses the numbered selection style and the preview checkbox does not, while
        // preview shows a strip of the selected items.
        SelectMainStyle mainStyle = new SelectMainStyle();
        mainStyle.setSelectNumberStyle(true);
        mainStyle.setPreviewSelectNumberStyle(false);
        mainStyle.setPreviewDisplaySelectGallery(true);


        mainStyle.setSelectBackground(R.drawable.ps_default_num_selector);
        mainStyle.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector);
        mainStyle.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg);
        mainStyle.setSelectNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        mainStyle.setSelectNormalText(R.string.ps_send);
        mainStyle.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg);
        // The gallery item size and the margin below are given in dp and converted to pixels for
        // the current screen density.
        mainStyle.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(context, 52));
        mainStyle.setPreviewSelectText(R.string.ps_select);
        // Text sizes here and in the bottom bar are passed as plain numbers and are not converted
        // through DensityUtil.
        mainStyle.setPreviewSelectTextSize(14);
        mainStyle.setPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));
        mainStyle.setPreviewSelectMarginRight(DensityUtil.dip2px(context, 6));
        mainStyle.setSelectBackgroundResources(R.drawable.ps_select_complete_bg);
        // setSelectText and setSelectNormalText give the send button its text for when items are
        // selected and for when none are.
        mainStyle.setSelectText(R.string.ps_send_num);
        mainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));
        mainStyle.setMainListBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_black));
        mainStyle.setCompleteSelectRelativeTop(true);//完成按钮是否基于底部 还是基于整个布局
        mainStyle.setPreviewSelectRelativeBottom(true);
        mainStyle.setAdapterItemIncludeEdge(false);

        // 头部TitleBar 风格
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        // The title bar drops its cancel button and aligns the album title to the left.
        titleBarStyle.setHideCancelButton(true);
        titleBarStyle.setAlbumTitleRelativeLeft(true);
        titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.ps_album_bg);//标题背景
        titleBarStyle.setTitleDrawableRightResource(R.drawable.ps_ic_grey_arrow);//标题向下图标
        titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ps_ic_normal_back);//预览左侧返回图标

        // 底部NavBar 风格
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_half_grey));
        bottomNavBarStyle.setBottomPreviewNormalText(R.string.ps_preview);
        bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewNormalTextSize(16);
        // The bottom bar shows plain preview text when nothing is selected and a counted preview
        // text once items are picked, with the complete-count tip turned off.
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomPreviewSelectText(R.string.ps_preview_num);
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));

        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(mainStyle);

        return selectorStyle;
    }
}
