/*
 * Turns HeightProvider reports into keyboard event pairs for a listener, and shows or hides the
 * soft keyboard through InputMethodManager. A positive height fires keyboardWillShow and then
 * keyboardDidShow with that height, back to back; a height of 0 fires the two hide events with 0.
 * destroy clears the listener and tears down the provider.
 */
package cc.dormerex.lib_app.keyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class Keyboard {

    interface KeyboardEventListener {
        /**
         * every carries the keyboard height in dp for show events and 0 for hide events.
         */
        void onKeyboardEvent(String event, int every);
    }
    private KeyboardEventListener keyboardEventListener;

    static final String EVENT_KB_WILL_SHOW = "keyboardWillShow";
    static final String EVENT_KB_DID_SHOW = "keyboardDidShow";
    static final String EVENT_KB_WILL_HIDE = "keyboardWillHide";
    static final String EVENT_KB_DID_HIDE = "keyboardDidHide";
    private AppCompatActivity activity;
    private HeightProvider heightProvider;



    public KeyboardEventListener getKeyboardEventListener() {
        return keyboardEventListener;
    }

    public void setKeyboardEventListener(KeyboardEventListener keyboardEventListener) {
        this.keyboardEventListener = keyboardEventListener;
    }

    public Keyboard(AppCompatActivity act) {
        this.activity = act;
        // Measuring starts at construction, because the provider posts its popup at once.
        heightProvider = new HeightProvider(act);
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                // The listener is checked when each report arrives, so one set after construction
                // still receives events, and clearing it in destroy stops delivery.
                if(keyboardEventListener == null) {
                    return;
                }
                if(height > 0 ){
                    keyboardEventListener.onKeyboardEvent(EVENT_KB_WILL_SHOW , height);
                    keyboardEventListener.onKeyboardEvent(EVENT_KB_DID_SHOW , height);
                } else {
                    keyboardEventListener.onKeyboardEvent(EVENT_KB_WILL_HIDE , 0);
                    keyboardEventListener.onKeyboardEvent(EVENT_KB_DID_HIDE , 0);
                }
            }
        });
    }

    public void show() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The toggle shows the keyboard when it is hidden. When the keyboard is open,
        // HIDE_IMPLICIT_ONLY lets the toggle close it only if it was shown implicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    public boolean hide() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide from, so the method does nothing
        // and returns false.
        if(currentFocus == null) {
            return false;
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
    }
    public void destroy() {
        setKeyboardEventListener(null);
        if(heightProvider != null) {
            heightProvider.destory();
            heightProvider = null;
        }
    }
}
