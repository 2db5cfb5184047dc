/*
 * Every public entry posts to the main looper, so the work runs there in call order. The static
 * dialog is touched only by those posted tasks, and it is rebuilt when the owning activity
 * changes.
 */
package dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One progress dialog at a time. Callable from any thread: the dialog is handled on the main
 * thread.
 */
public class ProgressDialogHelper {
    public static ProgressDialog dialog;

    public static void show(Activity activity, String message) {
        showLoading(activity, message);
    }

    public static void showLoading(Activity activity, String message) {
        main().post(() -> show(activity, message, true));
    }

    /**
     * Shows the message for the given milliseconds, then closes the dialog.
     */
    public static void showMessage(Activity activity, String message, int duration) {
        main().post(() -> show(activity, message, false));
        // The delayed close is not tied to this message: it closes whatever dialog is current when
        // it fires, including one shown after this call.
        main().postDelayed(ProgressDialogHelper::close, duration);
    }

    /**
     * Closes the dialog and shows the message; 2000 ms or more is a long toast.
     */
    public static void showToast(Activity activity, String message, int duration) {
        main().post(() -> {
            close();
            // E.g. a duration of 1500 gives a short toast and 2000 gives a long one.
            Toast.makeText(activity, message, duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    public static void dismiss() {
        main().post(ProgressDialogHelper::close);
    }

    public static Handler main() {
        // Each call makes a new Handler, but all of them share the main looper, so posts from
        // different calls still run in order.
        return new Handler(Looper.getMainLooper());
    }

    public static void show(Activity activity, String message, boolean loading) {
        // A finishing or destroyed activity cannot host a dialog, so the call is dropped.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A dialog belongs to one activity. For a different owner the old dialog is closed and a
        // new, non-cancelable one is made.
        if (dialog == null || dialog.getOwnerActivity() != activity) {
            close();
            dialog = new ProgressDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.setCancelable(false);
        }
        dialog.setIndeterminate(loading);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void close() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared, so the next show builds a fresh dialog.
            dialog = null;
        }
    }
}
