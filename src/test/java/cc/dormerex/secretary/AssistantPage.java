/*
 * Records every URL a WebView under test loads, as a Robolectric shadow, so tests can see which
 * pages loaded with the Assistant interface and read the arguments of javascript: callbacks.
 * called polls the shared URL list while idling the main looper, and removes each match it
 * returns.
 */
package cc.dormerex.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a page that calls window.Assistant: keeps every URL the app loads (its answers come as
 * javascript: URLs naming the page's function), and for each page load whether Assistant was
 * there for it.
 */
@Implements(WebView.class)
public class AssistantPage extends ScriptRecorder {
    /**
     * Copy-on-write lets called remove an entry while iterating the list, and lets loads from
     * other threads add entries meanwhile.
     */
    public static final List<String> URLS = new CopyOnWriteArrayList<>();
    public static final List<String> PAGES = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        URLS.add(url);
        if (!url.startsWith("javascript:")) {
            PAGES.add(url + (getJavascriptInterface("Assistant") != null ? " with Assistant" : ""));
        }
        super.loadUrl(url);
    }

    public static WebAppInterface of(MainActivity main) {
        return (WebAppInterface) Page.shadow(main).getJavascriptInterface("Assistant");
    }

    /**
     * What the app passed to the page's function, as written in the script (e.g. 'code' or
     * {...}); each call is read once. Waits up to five seconds.
     */
    public static String called(String function) throws Exception {
        String direct = "javascript:" + function + "(";
        String named = "javascript:(function(){var fn=window[" + JSONObject.quote(function) + "];";
        // 500 rounds with a 10 ms sleep give the roughly five seconds; idling the main looper each
        // round runs posted loads first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String url : URLS) {
                if (url.startsWith(direct) || url.startsWith(named)) {
                    URLS.remove(url);
                    // For "javascript:payBack('-2')" the direct form yields "'-2'": the prefix and
                    // the final parenthesis are cut off.
                    return url.startsWith(direct) ? url.substring(direct.length(), url.length() - 1)
                            : url.substring(url.indexOf("{fn(") + 4, url.lastIndexOf(");}})()"));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page's " + function + " was not called");
    }

    /** The text the app passed to the function as one JavaScript string literal. */
    public static String calledWithText(String function) throws Exception {
        // Wrapping the text in brackets lets org.json parse the literal, so 'C0DE' becomes C0DE.
        return new JSONArray("[" + called(function) + "]").getString(0);
    }
}
