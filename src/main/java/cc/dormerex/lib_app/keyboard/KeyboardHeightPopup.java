/*
 * Measures the soft keyboard's height with an invisible, zero-width, full-height popup whose
 * window resizes for the input method. On each global layout of its content view it compares the
 * visible frame's bottom with the largest bottom seen, converts the gap to density-independent
 * pixels and, after a 200 ms debounce on the handler, passes a height or 0 to the
 * KeyboardHeightListener. The constructor shows the popup once the activity's decor view is ready
 * and registers the layout listener; detachContent undoes both.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class KeyboardHeightPopup extends PopupWindow {

    /**
     * The largest visible-frame bottom seen so far, in pixels.
     */
    public int maxVisibleBottom;

    public KeyboardHeightListener heightListener;

    /**
     * Bound to the constructing thread's looper, so the popup must be built on a looper thread,
     * normally the UI thread, and dispatches run there.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    public final View contentView;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // region Life Cycle
    public KeyboardHeightPopup(Activity activity) {
        super(activity);

        contentView = new View(activity);
        setContentView(contentView);
        // Zero width keeps the popup from covering content, while full height and ADJUST_RESIZE
        // make its visible frame shrink by the keyboard's height.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        initPopup(activity);
    }

    public void detachContent() {
        try {
            // Removes the layout listener before dismissing so no further heights are measured;
            // any failure, such as a missing parent, is printed and swallowed.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ViewGroup vp = (ViewGroup) contentView.getParent();
            vp.removeView(contentView);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerLayoutListener(final Activity activity) {
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The last computed height, used to skip repeated values and to detect a large drop
            // that means the keyboard closed.
            public int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (heightListener == null) {
                    return;
                }

                Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                int visibleBottom = rect.bottom;
                // The largest bottom seen stands in for the frame with no keyboard shown.
                if (visibleBottom > maxVisibleBottom) {
                    maxVisibleBottom = visibleBottom;
                }

                // Converts the pixel gap to dp: with density 2.75, a maximum bottom of 2400 and a
                // visible bottom of 1500, height is 900 / 2.75 = 327.
                int height = (int) ((maxVisibleBottom - visibleBottom) / density);
                // A new height above 100 is reported, while smaller ones are ignored as noise; if
                // the height falls by more than 100, for example from 327 to 0, 0 is reported as
                // hidden.
                if (height > 100 && height != lastHeight) {
                    postHeightUpdate(height);
                } else if (height != lastHeight && lastHeight - height > 100) {
                    postHeightUpdate(0);
                }
                lastHeight = height;
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public final void initPopup(final Activity activity) {
        // Showing is posted to the decor view so it runs after the window is attached; the layout
        // listener is registered either way.
        if (!isShowing()) {
            final View root = activity.getWindow().getDecorView();
            root.post(() -> showWhenReady(root, activity));
        }

        registerLayoutListener(activity);
    }

    public final void showWhenReady(View root, Activity activity) {
        // The popup is shown only if the root is on screen and the activity is alive at the posted
        // moment; a BadTokenException from a window not yet usable is ignored.
        if (root.isShown() && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
            } catch (WindowManager.BadTokenException e) {
                // ignore window token errors
            }
        }
    }

    public final void dispatchHeight(int height) {
        if (heightListener != null) {
            heightListener.onHeightChanged(height);
        }
    }

    public final void postHeightUpdate(int height) {
        // Cancels any pending dispatch so a burst of layouts within 200 ms reports only its final
        // height.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> dispatchHeight(height), 200);
    }
    // endregion

    // region Builder
    public KeyboardHeightPopup setHeightListener(KeyboardHeightListener listener) {
        heightListener = listener;
        return this;
    }
    // endregion

    // region Listener
    public interface KeyboardHeightListener {
        void onHeightChanged(int height);
    }
    // endregion

}
