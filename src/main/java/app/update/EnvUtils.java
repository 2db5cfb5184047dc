/*
 * Static helpers that inspect the running environment. They parse query strings, read the
 * WebView's Chrome major version, test the CPU architecture from os.arch and check the device
 * brand. Two further flags are fixed at false.
 */
package app.update;

import android.os.Build;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EnvUtils {

    /**
     * Splits on '&' and then splits each pair at its first '='. So "a=1&b=x=y" maps a to 1 and b
     * to x=y. A null query gives an empty map.
     */
    public static Map parseQuery(String $query) {
        Map hashMap = new HashMap();
        if ($query == null) return hashMap;
        try {
            String[] ss = $query.split("&");
            for (int i = 0; i < ss.length; i++) {
                // A pair with no '=' gives -1 here, so substring throws. The catch then ends
                // parsing, and only the pairs read before it are returned.
                int len = ss[i].indexOf("=");
                hashMap.put(ss[i].substring(0, len), ss[i].substring(len + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    // 获取本地WebView的Chrome主版本号，失败时返回0
    public static int getChromeVersion(AppCompatActivity activity) {
        try {
            // Creating a WebView can throw. The catch logs the error and falls through to return
            // 0.
            WebView webView = new WebView(activity);
            String userAgentString = webView.getSettings().getUserAgentString();
            if (userAgentString != null) {
                // Matches case-insensitively and takes the first run of digits after "chrome/".
                // For example, a user agent containing "Chrome/120.0.1" yields 120.
                Pattern compile = Pattern.compile("chrome\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = compile.matcher(userAgentString);
                if (matcher.find()){
                    String group = matcher.group(1);
                    return group != null ? Integer.parseInt(group) : 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SentryLogcatAdapter.i("abc","暂不支持webview");
        }
        return 0;
    }

    public static boolean isArm64() {
        String os_arch = System.getProperty("os.arch");
        // This is a substring test, so any os.arch value containing either token counts. A missing
        // property gives false.
        return os_arch != null && (os_arch.contains("aarch64") || os_arch.contains("arm64"));
    }

    public static boolean isArmV7() {
        String os_arch = System.getProperty("os.arch");
        return os_arch != null && (os_arch.contains("armv7") || os_arch.contains("armv8l"));
    }

    public static boolean isSunmiDevice() {
        // Build.BRAND is compared while ignoring case, so any capitalisation of the fixed name
        // matches.
        return Build.BRAND.equalsIgnoreCase("SUNMI");
    }

    public static boolean isZhiqDevice() {
        // Lower-casing first makes the prefix test ignore case.
        return Build.BRAND.toLowerCase().startsWith("zhiq");
    }

    public static boolean isOldDevice() {
        return false;
    }

    public static boolean isKnownBadDevice() {
        return false;
    }


}
