/*
 * Estimates how much of the WebView is blank by sampling a grid of pixels from its drawing cache
 * and counting those that are opaque white or the fixed light-grey background. Each startCheck
 * pushes a trigger into a PublishSubject. The pipeline set up in the constructor waits 8 seconds,
 * switches to the main thread, runs calculateWhitePercent and passes the percentage to the
 * callback.
 */
package cc.dormerex.lib_webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.sentry.android.core.SentryLogcatAdapter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class WhiteScreenChecker {
    public final WebViewHost host;
    public final WhitePercentCallback callback;
    /**
     * Each emitted object requests one check. PublishSubject drops emissions made while nothing is
     * subscribed, such as after dispose.
     */
    public final PublishSubject checkTrigger = PublishSubject.create();
    /**
     * An opaque light grey: Color.rgb sets alpha to 255, and a pixel must match this exact int.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(247, 247, 247);
    public Disposable subscription;

    /**
     * Runs the measurement on the caller's thread, skipping the delay and the callback.
     */
    public Float computeWhitePercent() { return calculateWhitePercent(); }

    public interface WhitePercentCallback {
        void onPercent(Float percent);
    }


    public WhiteScreenChecker(WebViewHost webHost, WhitePercentCallback callback) {
        this.host = webHost;
        this.callback = callback;
        this.setupChecker();
    }

    /**
     * Returns 0 both when no white was found and when the view could not be captured or an error
     * occurred, so a 0 alone does not prove the page was drawn.
     */
    public final Float calculateWhitePercent() {
        float percent = 0F;
        int totalSamples = 0;
        int whiteSamples = 0;
        View webView = null;

        try {
            Activity activity = this.host == null ? null : this.host.getActivity();
            // webView is assigned before the activity checks so that the finally block can switch
            // the drawing cache off even when sampling is skipped.
            webView = this.host == null ? null : this.host.getWebView();

            SentryLogcatAdapter.i("WebWhiteChecker", "start calculate white percent");
            if(activity != null && !activity.isDestroyed() && !activity.isFinishing()
                    && activity.getWindow() != null
                    && activity.getWindow().getDecorView() != null
                    && activity.getWindow().getDecorView().getVisibility() == View.VISIBLE
                    && webView != null) {
                Bitmap webBitmap;
                SentryLogcatAdapter.i("WebWhiteChecker", "start drawing cache bitmap");
                webView.setDrawingCacheEnabled(true);
                webBitmap = webView.getDrawingCache(true);

                if(webBitmap != null) {
                    int width = webBitmap.getWidth();
                    int height = webBitmap.getHeight();
                    // About 32 steps per axis: a 1080 by 1920 bitmap uses steps of 33 and 60,
                    // giving 33 columns by 32 rows, or 1056 samples.
                    int xDist = Math.max(width/32, 1);
                    int yDist = Math.max(height/32, 1);

                    for(int x=0; x<width; x+=xDist) {
                        for(int y=0; y<height; y+=yDist) {
                            int pixel = webBitmap.getPixel(x, y);
                            totalSamples++;
                            if(isWhitePixel(pixel)) {
                                whiteSamples++;
                            }
                        }
                    }

                    SentryLogcatAdapter.i("WebWhiteChecker", String.format("white samples: %s/%s", whiteSamples, totalSamples));
                    if(totalSamples > 0) {
                        percent = (whiteSamples* 100F) / (float)totalSamples;
                        // Rounds to two decimals, so 352 white out of 1056 samples gives 33.33.
                        percent = Math.round(percent * 100F)/100F;
                    }

                    SentryLogcatAdapter.i("WebWhiteChecker", String.format("white percent: %s", percent));
                } else {
                    SentryLogcatAdapter.w("WebWhiteChecker", "getDrawingCache returned null");
                }
            }
        } catch (Throwable e) {
            SentryLogcatAdapter.e("WebWhiteChecker", "calculate white percent error: " + e);
        } finally {
            if (webView != null) {
                try {
                    webView.setDrawingCacheEnabled(false);
                } catch (Throwable e) {
                    SentryLogcatAdapter.e("WebWhiteChecker", "disable drawing cache error: " + e);
                }
            }
        }


        return percent;
    }

    /**
     * The delay runs on the computation scheduler, and observeOn before flatMap makes fromCallable
     * capture the view on the main thread. Each trigger yields its own result, and triggers within
     * 8 seconds of each other are not merged. An error that reaches subscribe ends the
     * subscription, and later triggers are then ignored.
     */
    public final void setupChecker() {
        subscription = checkTrigger
                .delay(8L, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((trigger) -> runCheck(trigger))
                .subscribe(percent -> callback.onPercent((Float) percent), error -> logError((Throwable) error));
    }

    public final boolean isWhitePixel(int pixelColor) {
        // -1 is the ARGB int of opaque white, so a pixel with any transparency never counts.
        return -1 == pixelColor || BACKGROUND_COLOR == pixelColor;
    }

    /**
     * Ignores its argument; the callable runs when flatMap subscribes to it.
     */
    public final ObservableSource runCheck(Object source) {
        return Observable.fromCallable(this::calculateWhitePercent);
    }

    public static void logError(Throwable error) {
        SentryLogcatAdapter.e("WebWhiteChecker", "Error calculating white percent: " + error.toString());
    }

    public void dispose() {
        if(this.subscription != null && !this.subscription.isDisposed() ) {
            this.subscription.dispose();
        }
    }

    public void startCheck() {
        SentryLogcatAdapter.i("WebWhiteChecker", "start check triggered");
        checkTrigger.onNext(new Object());
    }
}
