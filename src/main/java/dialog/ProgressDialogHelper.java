package dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One progress dialog at a time for the whole app. Any thread may call; the dialog and toasts are
 * shown on the main thread.
 */
public class ProgressDialogHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void show(Activity activity, String text) {
        MAIN.post(() -> {
            if (activity.isFinishing()) return;
            // The same screen keeps its dialog and only changes the text.
            if (dialog != null && dialog.getOwnerActivity() == activity) {
                dialog.setMessage(text);
                return;
            }
            dismissNow();
            dialog = new ProgressDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.setCancelable(false);
            dialog.setMessage(text);
            dialog.show();
        });
    }

    public static void showLoading(Activity activity, String text) {
        show(activity, text);
    }

    /** Closes the dialog and shows the text; 2000 ms or more is a long toast. */
    public static void showToast(Activity activity, String text, int duration) {
        MAIN.post(() -> {
            dismissNow();
            Toast.makeText(activity, text, duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    public static void dismiss() {
        MAIN.post(ProgressDialogHelper::dismissNow);
    }

    private static void dismissNow() {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (RuntimeException ignored) {
            // its window is already gone with its screen
        }
        dialog = null;
    }
}
