/*
 * Connects a KeyboardHeightPopup to a single event listener, translating measured keyboard heights
 * into "keyboardDidShow" and "keyboardDidHide" events, and offers helpers to hide or toggle the
 * soft keyboard. The popup is created with the controller; release detaches it and drops the
 * listener, after which no events arrive.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardController {
    public interface KeyboardEventListener {
        void onKeyboardEvent(String event, int height);
    }

    public final Activity activity;

    public KeyboardHeightPopup popup;
    public KeyboardEventListener eventListener;

    // region Life Cycle
    public KeyboardController(Activity activity) {
        this.activity = activity;

        popup = new KeyboardHeightPopup(activity);
        // Every height the popup measures is routed through onKeyboardHeightChanged.
        popup.setHeightListener((int height) -> KeyboardController.this.onKeyboardHeightChanged(height));
    }

    public void release() {
        setEventListener(null);

        if (popup != null) {
            popup.detachContent();
            popup = null;
        }

        eventListener = null;
    }
    // endregion

    // region Public
    public boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Hiding needs a window token from the focused view; with nothing focused nothing is
        // hidden and false is returned.
        if (view == null) {
            return false;
        }

        int hideFlag = InputMethodManager.HIDE_NOT_ALWAYS;
        imm.hideSoftInputFromWindow(view.getWindowToken(), hideFlag);
        return true;
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard if hidden and hides it if shown.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
    }
    // endregion

    // region Handler
    public final void onKeyboardHeightChanged(int height) {
        KeyboardEventListener listener = eventListener;
        // Heights are dropped while no listener is set.
        if (listener == null) {
            return;
        }

        // Any positive height counts as shown; zero, as the popup posts on hide, reports
        // keyboardDidHide with height 0.
        if (height > 0) {
            listener.onKeyboardEvent("keyboardDidShow", height);
        } else {
            listener.onKeyboardEvent("keyboardDidHide", 0);
        }
    }
    // endregion

    // region Properties
    public void setEventListener(KeyboardEventListener listener) {
        eventListener = listener;
    }
    // endregion
}
