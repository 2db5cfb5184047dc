package cc.dormerex.secretary;

import android.graphics.Canvas;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the WebView's renderer for tests of HTML turned into images: every page lays out at width
 * x height px (its content height) and draws its background colour.
 */
@Implements(WebView.class)
public class PageRenderer extends ScriptRecorder {
    public static int width = 320;
    public static int height = 120;

    @RealObject
    WebView realWebView;

    @Implementation
    protected int getContentHeight() {
        return height;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(android.view.View.class, realWebView, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getBackgroundColor());
    }
}
