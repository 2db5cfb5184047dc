/*
 * Measures the soft keyboard height using an invisible popup that has zero width and full height
 * and resizes when the input method appears. A global layout listener compares the popup's visible
 * frame bottom with the largest bottom seen so far, converts the gap to dp, and reports heights
 * over 100 dp, or 0 after a drop of more than 100 dp. Reports are debounced: each new report
 * cancels any pending one and fires 200 ms later. destory removes the listener, detaches the view
 * and dismisses the popup.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class HeightProvider extends PopupWindow {
    private final float density = 1;
    private int heightMax;
    /**
     * Created with the constructing thread's Looper, so listener callbacks are delivered on that
     * thread.
     */
    private Handler heightHandler = new Handler();

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private HeightProvider.HeightListener listener;
    private View rootView;
    private Activity mActivity;

    public HeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        rootView = new View(activity);
        setContentView(rootView);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // A non-null background together with ADJUST_RESIZE and INPUT_METHOD_NEEDED makes the
        // popup window shrink when the keyboard opens, and that shrinking is what the listener
        // measures.
        setBackgroundDrawable(new ColorDrawable(0));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        init();
        initLayout();
    }

    private HeightProvider init() {
        if (!isShowing()) {
            View view = mActivity.getWindow().getDecorView();
            // Posting waits until the decor view is attached; showing the popup earlier would fail
            // because the window has no token yet.
            view.post(new Runnable() {
                @Override
                public void run() {
                    showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
        return this;
    }

    private void initLayout(){
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float density = metrics.density;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            int previousHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                if(listener==null){
                    return ;
                }
                // 获取到程序显示的区域，包括了标题栏，但是不包括状态栏。
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int bottom = rect.bottom;
                // heightMax is the tallest bottom seen so far, taken as the bottom when the
                // keyboard is closed.
                if(bottom>heightMax){
                    heightMax = bottom;
                }
                // 算一下键盘的高度。
                int heightDiff = (int) ((heightMax - bottom) / density);
                // Changes under 100 dp are ignored. For example, going from 300 to 260 reports
                // nothing, while going from 300 to 50 drops by 250 and reports 0.
                if (heightDiff > 100 && heightDiff != previousHeightDiff) {
                    notifyHeightListener(heightDiff);
                } else if (heightDiff != previousHeightDiff
                        && (previousHeightDiff - heightDiff) > 100) {
                    notifyHeightListener(0);
                }
                previousHeightDiff = heightDiff;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void notifyHeightListener(final int height) {
        // Cancels any report still pending, so a burst of layouts within 200 ms delivers only the
        // last height.
        heightHandler.removeCallbacksAndMessages(null);
        heightHandler.postDelayed(() -> listener.onHeightChanged(height), 200);

    }

    /**
     * If any step throws, for example when the view has no parent, the exception is printed and
     * the remaining steps are skipped.
     */
    public void destory() {
        try {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ((ViewGroup)rootView.getParent()).removeView(rootView);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HeightProvider setHeightListener(HeightProvider.HeightListener listener) {
        this.listener = listener;
        return this;
    }
}
