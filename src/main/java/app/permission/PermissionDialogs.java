/*
 * Builds the dialogs shown around runtime permission requests: a non-cancelable explanation dialog
 * pinned to the top of the screen, and a denial dialog whose Settings button opens the system
 * details page for this app. Explanation dialogs share the one static slot, so showing a new one
 * first dismisses the previous one. The denial dialog is never stored there, so dismissDialog
 * leaves it open. shouldShowRationale reports whether any of the given permissions needs an
 * explanation.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_webview.R;

import app.activity.ActivityHelper;
import app.text.HtmlHelper;

public abstract class PermissionDialogs {
    public static AlertDialog dialog;

    /**
     * 显示权限说明对话框
     *
     * @param context 上下文
     * @param info    权限信息
     */
    public static void showRationaleDialog(Context context, PermissionInfo info) {
        // The earlier dialog is closed before the empty-name check, so a call with no names still
        // clears the screen.
        dismissDialog();

        if (TextUtils.isEmpty(info.names)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Example: names "A、B" gives the title "A、B权限说明".
        builder.setTitle(String.format("%s权限说明", info.names));
        builder.setMessage(info.description);
        // Not cancelable, so the dialog stays until dismissDialog is called.
        builder.setCancelable(false);
        dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        //设置对话框的显示位置
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Writing the edited attributes back before show() places the dialog at the top centre
        // instead of the screen centre.
        dialogWindow.setAttributes(layoutParams);
        dialog.show();
    }

    public static void showRationaleDialogFor(Context context, String perm, String feature) {
        dismissDialog();

        // The message needs both the permission label and the feature text, so if either is empty
        // nothing is shown, although the previous dialog has already been closed.
        if (TextUtils.isEmpty(perm) || TextUtils.isEmpty(feature)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(String.format("%s权限说明", perm));
        // Example: perm "相机" and feature "扫码" give "为了实现扫码功能，我们需要获取您的相机权限，请您授权。".
        builder.setMessage(String.format("为了实现%s功能，我们需要获取您的%s权限，请您授权。", feature, perm));
        builder.setCancelable(false);
        dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        //设置对话框的显示位置
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        dialogWindow.setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * 显示权限拒绝对话框
     *
     * @param activity       Activity实例
     * @param permissionName 权限名称
     * @param feature        功能描述
     */
    public static void showPermissionDeniedDialog(Activity activity, String permissionName, String feature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        // Inflated without a parent; setView then attaches the layout to the dialog.
        LinearLayout root = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_permission, null);
        TextView tips = root.findViewById(R.id.tips);
        // Both names are wrapped in bold, coloured spans; the flag 0 is passed through to
        // HtmlHelper.
        tips.setText(HtmlHelper.fromHtml(String.format("获取<font color='#009688'><b>%s</b></font>权限失败，暂时无法使用<font color='#009688'><b>%s</b></font>功能。", permissionName, feature), 0));
        builder.setView(root);
        builder.setNegativeButton("取消", PermissionDialogs::onIgnore);
        // The positive button opens the app details page; the negative button only closes the
        // dialog, because onIgnore does nothing.
        builder.setPositiveButton("设置", (dialog, which) -> onOpenSettings(activity, dialog, which));
        builder.setCancelable(false);
        // Shown straight from the builder and not kept in the static field.
        builder.show();
    }

    /**
     * 检查是否需要显示权限说明
     *
     * @param activity    Activity实例
     * @param permissions 权限数组
     * @return 是否需要显示权限说明
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Returns at the first permission that needs an explanation; an empty array gives false.
        for (String permission : permissions) {
            if (ActivityHelper.shouldShowPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开应用设置页面
     *
     * @param activity Activity实例
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * 关闭当前显示的对话框
     */
    public static void dismissDialog() {
        // Clearing the field after dismiss makes repeated calls do nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Button callback bound through a lambda; dialog and which are unused.
     */
    public static void onOpenSettings(Activity activity, DialogInterface dialog, int which) {
        openAppSettings(activity);
    }

    public static void onIgnore(DialogInterface dialog, int which) {
    }
}
