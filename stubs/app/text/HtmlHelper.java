// AndroidX HtmlCompat under the name the code calls; hands on to the real
// androidx.core.text.HtmlCompat.
package app.text;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class HtmlHelper {
    public static Spanned fromHtml(String source, int flags) {
        return HtmlCompat.fromHtml(source, flags);
    }
}
