/*
 * Renders an HTML fragment in one hidden WebView per Activity and emits the result as a Bitmap
 * through RxJava. captureUrl first runs prepareWebView, which loads about:blank unless
 * webViewReady says the view is already blank. PageLoader then posts the load to the main thread,
 * and LoadProgressClient starts a polling wait once progress reaches 100. waitForContent polls
 * until the content is tall enough, then captureAndSave measures and draws the page at a
 * height-based sample factor and blanks the view again. webViewReady is shared by every step, and
 * overlapping captures on one instance share the same WebView and flag.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import api.ApiClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;

import io.reactivex.rxjava3.functions.Function;

/**
 * <p>
 * web视图截图相关的软件
 */
public class WebViewScreenshot {

    /**
     * Keyed by Activity. getInstance prunes entries whose Activity is destroyed before each
     * lookup, so the map keeps one instance per live Activity.
     */
    public static final Map instances = new HashMap();
    public WebView webView;
    // 为 true 时 WebView 已清空，可直接加载新内容；内容加载完成后置为 false
    public boolean webViewReady = true;
    /**
     * Matches any opening or closing tag, or an entity such as &amp;. Text with neither is
     * rejected by isValidHtml.
     */
    public final Pattern htmlTagPattern = Pattern.compile("(?i)<\\s*/?\\s*[a-z][a-z0-9]*[^>]*>|&\\#?[a-zA-Z0-9]+;");
    public final Activity activity;

    /**
     * Returns the cached instance for this Activity or builds one. Building one also creates a new
     * WebView and attaches it to that Activity's content.
     */
    public static WebViewScreenshot getInstance(Activity activity) {
        // Pruning runs on every call, not only when the Activity is missing, so destroyed
        // Activities and their views leave the map at the next lookup.
        instances.keySet().removeIf(key -> ((Activity) key).isDestroyed());
        if (instances.containsKey(activity)) {
            return (WebViewScreenshot) instances.get(activity);
        } else {
            WebViewScreenshot instance = new WebViewScreenshot(activity);
            instances.put(activity, instance);
            return instance;
        }
    }

    /**
     * The WebView is created and attached right here, so each instance owns exactly one view for
     * its whole life.
     */
    public WebViewScreenshot(Activity activity) {
        this.activity = activity;
        this.setupWebView(activity);
    }

    /**
     * Returns true only when the text contains at least one tag or entity. Null, empty or plain
     * text such as "hello" gives false, and captureUrl then skips loading.
     */
    public boolean isValidHtml(String html) {
        if (html != null && !html.isEmpty()) {
            Matcher matcher = htmlTagPattern.matcher(html);
            return matcher.find();
        }
        return false;
    }

    // 初始化WebView
    public final void setupWebView(final Activity activity) {
        // Lets draw() render the whole document rather than only the visible part. The setting
        // applies to the whole process and has to be made before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
        WebView.enableSlowWholeDocumentDraw();

        final WebView webView = new WebView(activity);

        WebSettings settings = webView.getSettings();
        // The software layer makes draw(canvas) render into the supplied bitmap canvas.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //禁用不必要的功能
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setSaveFormData(false);
        //设置自动宽度适应
        settings.setUseWideViewPort(true);

        // 设置为白色背景
        webView.setBackgroundColor(Color.WHITE);

        //如果 webView 没有父视图，则将其添加到当前视图中
        if (webView.getParent() == null) {
            webView.setZ(-100f);   // 置于底层
            webView.setAlpha(0f);  // 完全透明
            // Attaching the view to the Activity's content gives it a window to load and lay out
            // in while it stays hidden behind the real UI.
            activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        this.webView = webView;
    }

    // 内容高度不足时每 20ms 重试一次，直到剩余时间耗尽
    public final void waitForContent(final int timeLeft, final WebView webView, final ObservableEmitter emitter) {
        // Capture goes ahead once the content height reaches 30 or the budget is spent. Starting
        // from postCapture's 200, the checks see 200, 180, and so on down to 20 and then 0. That
        // makes at most 11 checks about 20 ms apart, roughly 220 ms, before it captures anyway.
        if (timeLeft <= 0 || webView.getContentHeight() >= 30) {
            // Posting runs the capture on a later turn of the main thread instead of inside this
            // check.
            webView.post(() -> captureAndSave(webView, emitter));
            return;
        }
        postCaptureDelayed(webView, emitter, timeLeft - 20);
    }

    /**
     * Measures with no size constraint so the measured size follows the page, lays the view out at
     * that size, then draws and emits the bitmap. Every branch then blanks the view through
     * prepareWebView, which finds webViewReady false after a load and so loads about:blank.
     */
    public final void captureAndSave(final WebView webView, ObservableEmitter emitter) {
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        );

        int width = webView.getMeasuredWidth();
        int height = webView.getMeasuredHeight();
        // Laying out at the measured size lets draw() cover the full page height rather than only
        // the on-screen height.
        webView.layout(0, 0, width, height);

        // Declared outside the try so the OutOfMemoryError branch can retry one step coarser than
        // the factor that failed.
        int sampleFactor = 1;
        // webView.getContentHeight() ---显示的内容大小；webView.getHeight()---当前显示的屏幕大小
        try {
            //根据内容尺寸动态调整采样率
            sampleFactor = sampleFactor(height);
            Bitmap bitmap = captureBitmap(sampleFactor, width, height, webView);
            emitter.onNext(bitmap);
            emitter.onComplete();
            // 清空 WebView
            Observable unloadWebView = prepareWebView(webView);
            // Subscribing is what starts the blank load; its true result is passed to onCaptured.
            unloadWebView.subscribe(
                    object -> onCaptured((Boolean) object),
                    throwable -> ((Throwable) throwable).printStackTrace()
            );
        } catch (OutOfMemoryError oom) {
            try {
                // Retries with the factor plus one, so 1 becomes 2 and 2 becomes 3. A second
                // OutOfMemoryError is sent to the subscriber through onError.
                Bitmap bitmap = captureBitmap(sampleFactor + 1, width, height, webView); // 增大采样率
                emitter.onNext(bitmap);
            } catch (OutOfMemoryError oom2) {
                emitter.onError(oom2);
            }
            emitter.onComplete();
            // 清空 WebView
            Observable unloadWebView = prepareWebView(webView);
            unloadWebView.subscribe(
                    object -> onCapturedLowMemory((Boolean) object),
                    throwable -> ((Throwable) throwable).printStackTrace()
            );
        } catch (Exception e) {
            // Any other failure reaches the subscriber as an error. The view is still blanked, so
            // the next capture starts from an empty page.
            emitter.onError(e);
            emitter.onComplete();
            // 清空 WebView
            Observable unloadWebView = prepareWebView(webView);
            unloadWebView.subscribe(
                    object -> onCaptureFailed((Boolean) object),
                    throwable -> ((Throwable) throwable).printStackTrace()
            );
        }

    }

    public static void onCaptured(Boolean b) {
    }

    public static void onCapturedLowMemory(Boolean b) {
    }

    public static void onCaptureFailed(Boolean b) {
    }

    /**
     * 根据内容尺寸动态调整采样率
     */
    public final int sampleFactor(int contentHeight) {
        // Thresholds double from 36000 px. Below 36000 gives 1, below 72000 gives 2, below 144000
        // gives 4, below 288000 gives 8, below 576000 gives 16, and anything taller gives 32. For
        // example, a 50000 px page gets 2 and is drawn at half size.
        int sample = 1;
        if (contentHeight < 6000 * 6) {
            sample = 1;
        } else if (contentHeight < 6000 * 6 * 2) {
            sample = 2;
        } else if (contentHeight < 6000 * 6 * 2 * 2) {
            sample = 4;
        } else if (contentHeight < 6000 * 6 * 2 * 2 * 2) {
            sample = 8;
        } else if (contentHeight < 6000 * 6 * 2 * 2 * 2 * 2) {
            sample = 16;
        } else {
            sample = 32;
        }
        return sample;
    }

    /**
     * Creates a bitmap of width/sample by height/sample and scales the canvas by 1/sample so that
     * draw() fits the full page into it. With width 1080, height 50000 and sample 2, the bitmap is
     * 540 by 25000 in ARGB_8888, which is 54,000,000 bytes. For tall pages, that allocation is
     * where memory can run out.
     */
    public final Bitmap captureBitmap(int sampleFactor, int width, int height, final WebView webView) {
        // 按采样率缩小目标尺寸
        int targetWidth = width / sampleFactor;
        int targetHeight = height / sampleFactor;

        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / (float) sampleFactor, 1f / (float) sampleFactor);  // 缩放以适应低尺寸的 bitmap
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0f, (float) webView.getMeasuredHeight(), paint);

        // 绘制网页到 bitmap
        webView.draw(canvas);
        // Detaching the bitmap leaves the canvas holding no reference to it once the bitmap is
        // returned.
        canvas.setBitmap(null);

        SentryLogcatAdapter.i("WebViewScreenShot", "生成图片成功 " + targetHeight + "; sample " + sampleFactor);
        return bitmap;
    }

    public final void postCaptureDelayed(final WebView webView, final ObservableEmitter emitter, final int timeLeft) {
        // timeLeft is the remaining wait budget. Each step waits 20 ms before checking again.
        webView.postDelayed(()-> {waitForContent(timeLeft, webView, emitter);}, 20L);

    }

    /**
     * The string is treated as HTML body content, not as an address. It must pass isValidHtml,
     * then the view is blanked if needed and PageLoader loads the string inside a wrapper page.
     * The Observable emits the bitmap produced by captureAndSave.
     */
    public Observable<Object> captureUrl(String url) {
        if (!isValidHtml(url)) {
            return Observable.just(null);
        } else {
            // Nothing loads until the caller subscribes. prepareWebView emits true at once when
            // the view is already blank, and flatMap turns that value into the page load.
            Observable loadWebView = prepareWebView(webView);
            return loadWebView.flatMap(new PageLoader(this, url));
        }
    }

    /**
     * When webViewReady is true the view is already blank and no load is needed. Otherwise the
     * Observable loads about:blank on the main thread and emits true when LoadFinishClient sees
     * that load finish or fail.
     */
    public final Observable prepareWebView(final WebView webView) {
        if (this.webViewReady) {
            return Observable.just(true);
        } else {
            SentryLogcatAdapter.i("WebViewScreenShot", "start clear webview");

            return Observable.create((em) -> {
                postClear(webView, em);
            });
        }
    }

    public final void postClear(final WebView webView, final ObservableEmitter emitter) {
        webView.post(() -> {
            clearPage(webView, emitter);
        });

    }

    /**
     * Turns the value from prepareWebView into the Observable for the loaded page; the Boolean
     * itself is not inspected.
     */
    public static class PageLoader implements Function {

        public final WebViewScreenshot screenshot;
        public final String url;

        public PageLoader(WebViewScreenshot screenshot, String url) {
            this.screenshot = screenshot;
            this.url = url;
        }

        @Override
        public Object apply(Object loaded) {
            return load((Boolean) loaded);
        }

        public ObservableSource load(Boolean loaded) {
            //  延迟执行在主线程，因为 loadUrl 需要主线程
            return Observable.create((em) -> {
                postLoad(url, em);
            });
        }

        public final void startLoad(ObservableEmitter em, String url) {
            // The progress client is set before loading so that it sees this page reach 100 and
            // can hand the same emitter on to the capture.
            getWebView(screenshot).setWebChromeClient(new LoadProgressClient(this, em));
            loadHtml(screenshot, getWebView(screenshot), url);
        }

        public final void postLoad(String url, ObservableEmitter emitter) {
            getWebView(screenshot).post(()-> {startLoad(emitter, url);});
        }

        public static class LoadProgressClient extends WebChromeClient {
            public final PageLoader pageLoader;
            public final ObservableEmitter emitter;

            public LoadProgressClient(PageLoader pageLoader, ObservableEmitter emitter) {
                this.pageLoader = pageLoader;
                this.emitter = emitter;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The client removes itself first so later progress events cannot start a second
                // capture on this emitter. webViewReady becomes false so the next prepareWebView
                // blanks the view, and the content wait starts with a 200 ms budget.
                if (newProgress == 100) {
                    view.setWebChromeClient(null);
                    SentryLogcatAdapter.i("WebViewScreenShot", "加载完成");
                    setWebViewReady(this.pageLoader.screenshot, false);
                    postCapture(this.pageLoader.screenshot, getWebView(this.pageLoader.screenshot), this.emitter, 200);
                }

            }
        }
    }

    /**
     * LoadFinishClient is installed before about:blank is loaded, so its finish or error callback
     * completes the emitter that prepareWebView created.
     */
    public final void clearPage(WebView webView, ObservableEmitter emitter) {
        // 加载空白页面
        webView.setWebViewClient(new LoadFinishClient(this, webView, emitter));
        webView.loadUrl("about:blank");
    }

    /**
     * Both callbacks detach the client, mark the view ready and emit true. A failed blank load
     * therefore still lets the next page load go ahead.
     */
    public static class LoadFinishClient extends WebViewClient {
        public final WebViewScreenshot screenshot;
        public final WebView webView;
        public final ObservableEmitter emitter;

        public LoadFinishClient(WebViewScreenshot screenshot, WebView webView, ObservableEmitter emitter) {
            this.screenshot = screenshot;
            this.webView = webView;
            this.emitter = emitter;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SentryLogcatAdapter.i("WebViewScreenShot", "clear webview success");

            super.onPageFinished(view, url);

            // 清理客户端
            webView.setWebViewClient(null);
            // 重置状态
            setWebViewReady(screenshot, true);
            emitter.onNext(true);
            emitter.onComplete();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            webView.setWebViewClient(null);
            setWebViewReady(screenshot, true);
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    public static WebView getWebView(WebViewScreenshot screenshot) {
        return screenshot.webView;
    }

    public static void setWebViewReady(WebViewScreenshot screenshot, boolean b) {
        screenshot.webViewReady = b;

    }

    /**
     * Forwards to postCaptureDelayed. i is the remaining wait budget in milliseconds, which
     * LoadProgressClient passes as 200.
     */
    public static void postCapture(WebViewScreenshot screenshot, WebView webView, ObservableEmitter emitter, int i) {
        screenshot.postCaptureDelayed(webView, emitter, i);
    }

    public static void loadHtml(WebViewScreenshot screenshot, WebView webView, String url) {
        screenshot.loadHtmlContent(webView, url);
    }

    /**
     * Wraps the fragment in a UTF-8 document with a device-width viewport. ApiClient.getBaseUrl()
     * is passed as the base URL, so relative links and images in the fragment resolve against it.
     */
    public final void loadHtmlContent(WebView webView, String url) {

        String content = new StringBuilder()
                .append("<!DOCTYPE html>")
                .append("<html>")
                .append("<head>")
                .append("<meta charset='UTF-8'>")
                .append("<meta name='viewport' content='width=device-width'>")
                .append("</head>")
                .append("<body>")
                .append(url)
                .append("</body>")
                .append("</html>")
                .toString();
        webView.loadDataWithBaseURL(
                ApiClient.getBaseUrl(),
                content,
                "text/html",
                "UTF-8",
                null
        );
    }

}
