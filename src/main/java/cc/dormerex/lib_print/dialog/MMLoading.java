/*
 * Shows a ProgressDialog over the builder's activity. show and dismiss set the volatile showing
 * flag at once and post the real work to the main thread. A show whose post runs after a dismiss
 * therefore does nothing. show(millis) also posts a delayed dismiss. Builder collects the
 * activity, message and cancel flags, and both cancel flags start true.
 */
package cc.dormerex.lib_print.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The older printer stack's loading dialog: a message over the activity. Callable from any
 * thread: the dialog is made and closed on the main thread.
 */
public class MMLoading {
    /**
     * A single main-thread handler shared by all instances.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Builder builder;
    private ProgressDialog dialog;
    /**
     * Set on the calling thread and read in the posted task, so it shows what was asked last, not
     * whether the dialog is visible.
     */
    private volatile boolean showing;

    private MMLoading(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        // Set before posting, so a dismiss issued before the post runs cancels the show.
        showing = true;
        MAIN.post(() -> {
            Activity activity = builder.activity;
            // A finishing or destroyed activity cannot take a new window, so the show is skipped.
            if (!showing || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            dialog = new ProgressDialog(activity);
            dialog.setMessage(builder.message);
            dialog.setCancelable(builder.cancelable);
            dialog.setCanceledOnTouchOutside(builder.cancelOutside);
            dialog.show();
        });
    }

    /**
     * Shows the message for the given milliseconds, then closes.
     */
    public void show(int millis) {
        show();
        // The delayed dismiss runs whatever the state then, so a later show made within millis is
        // closed as well.
        MAIN.postDelayed(this::dismiss, millis);
    }

    public void dismiss() {
        showing = false;
        MAIN.post(() -> {
            // The dialog may still be null when the show was skipped or has not run yet.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private boolean cancelable = true;
        private boolean cancelOutside = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        public MMLoading create() {
            return new MMLoading(this);
        }
    }
}
