package cc.dormerex.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.adapter.ScanActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The README start command: runs the app in Robolectric from its launcher activity and plays the
 * page and the user from standard input, one command a line:
 *   tap TEXT_OR_ID | key NAME (BACK, VOLUME_UP ...) | call PLUGIN METHOD {JSON} |
 *   reply VALUE (answers the last script the app evaluated) | grant / deny (answers the last
 *   permission request) | see TEXT (the code the camera scanner sees) | wait SECONDS | screen | quit
 * It prints the screen's texts, each URL the WebView loads and each script the app evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class Console {
    public final Deque<Activity> activities = new ArrayDeque<>();
    public int scriptsShown = 0;
    public String urlShown = null;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StartTest.bindDownloadService();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "tap": tap(line.trim().substring(4)); break;
                    case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1])); break;
                    case "call": Page.send((MainActivity) top(), words[1], words[2], words.length > 3 ? words[3] : "{}"); break;
                    case "reply": reply(words.length > 1 ? words[1] : "null"); break;
                    case "grant": case "deny": answerPermissions(words[0].equals("grant")); break;
                    case "see": ((ScanActivity) top()).see(line.trim().substring(4)); break;
                    case "wait": settle((long) (Double.parseDouble(words[1]) * 1000)); break;
                    case "screen": screen(); break;
                    case "": break;
                    default: System.out.println("? commands: tap, key, call, reply, grant, deny, see, wait, screen, quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(300);
        }
    }

    public Activity top() {
        return activities.peek();
    }

    public void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.push(Robolectric.buildActivity(type, intent).setup().get());
        System.out.println("= " + type.getSimpleName());
        settle(300);
        screen();
    }

    /**
     * Runs the main looper for a while, following the activities the app starts and finishes,
     * and prints what the page was sent.
     */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(top().getPackageName())) {
                start(next);
            } else if (next != null) {
                System.out.println("> external: " + next);
            }
            Activity shown = top();
            activities.removeIf(Activity::isFinishing);
            if (activities.isEmpty()) {
                System.out.println("= the app closed");
                System.exit(0);
            } else if (top() != shown) {
                System.out.println("= back to " + top().getClass().getSimpleName());
            }
            printPage();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public void printPage() {
        if (!(top() instanceof MainActivity) || ((MainActivity) top()).getBridge() == null) {
            return;
        }
        String url = Page.loadedUrl((MainActivity) top());
        if (url != null && !url.equals(urlShown)) {
            urlShown = url;
            System.out.println("url " + url);
        }
        while (scriptsShown < ScriptRecorder.SCRIPTS.size()) {
            String script = ScriptRecorder.SCRIPTS.get(scriptsShown++);
            System.out.println("js  " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        }
    }

    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public void screen() {
        StringBuilder texts = new StringBuilder();
        collect(root(), texts);
        System.out.println("screen: " + texts);
    }

    public void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("[").append(((TextView) view).getText()).append("] ");
        } else if (view.getId() != View.NO_ID && view.isClickable()) {
            texts.append("<").append(view.getResources().getResourceEntryName(view.getId())).append("> ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        boolean byText = view instanceof TextView && target.contentEquals(((TextView) view).getText());
        boolean byId = view.getId() != View.NO_ID && view.getId() > 0 && target.equals(idName(view));
        if (byText || byId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Taps the view, or the nearest clickable view around it (a label on a button).
     */
    public void tap(String target) {
        View view = find(root(), target);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            View sibling = null;
            if (parent instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) parent).getChildCount() && sibling == null; i++) {
                    View child = ((ViewGroup) parent).getChildAt(i);
                    sibling = child.isClickable() ? child : null;
                }
            }
            view = sibling != null ? sibling : parent;
        }
        if (view == null) {
            System.out.println("! nothing to tap: " + target);
            return;
        }
        view.performClick();
    }

    public void key(int keyCode) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * The user's answer to the system's permission dialog for the last request the app made.
     */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(top().getApplication()).grantPermissions(request.requestedPermissions);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    public void reply(String value) {
        ShadowWebView shadow = Page.shadow((MainActivity) top());
        ((ValueCallback<String>) shadow.getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
    }
}
