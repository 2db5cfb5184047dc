/*
 * Shows one URL in a full-screen X5 WebView built in code, with JavaScript and DOM storage on. The
 * title follows each finished page, back steps through the web history before it closes the
 * activity, and the view is destroyed together with the activity.
 */
package cc.dormerex.secretary.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * A page opened outside the app's own pages: EXTRA_URL in an X5 WebView, its title in the action
 * bar; back walks the page's history first.
 */
public class WebViewActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every load, including pages reached by links or by going back, so the
                // bar tracks the page on screen.
                setTitle(view.getTitle());
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
