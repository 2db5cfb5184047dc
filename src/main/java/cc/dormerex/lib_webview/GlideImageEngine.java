/*
 * Adapts the picture library's ImageEngine to Glide, loading URL images into ImageViews through a
 * shared instance held by a nested holder class. Every method first checks the context with
 * ActivityCompatHelper.assertValidRequest and does nothing when that check fails. The load methods
 * then differ only in the size passed to override and the extra options chained on before into.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

import w4.g0_2;
import w4.l_2;

public class GlideImageEngine implements ImageEngine {

    /**
     * The holder's static field is built when the class is first used, usually through
     * getInstance, and the JVM's class initialization makes that creation happen once.
     */
    public abstract static class InstanceHolder {
        public static final GlideImageEngine INSTANCE = new GlideImageEngine();
    }

    /**
     * Returns the shared instance.
     */
    public static GlideImageEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public GlideImageEngine() {
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Album covers are always requested at a fixed 180 by 180 pixels, whatever the ImageView's
        // size.
        Glide.t(context)
                .d()
                .load(url)
                .override(180, 180)
                .c0(0.5f)
                .i0(new l_2(), new g0_2(8))
                .R(R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context)
                .load(url)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // The caller's maxWidth and maxHeight go straight to override, so the image is sized to
        // those bounds rather than to the view.
        Glide.t(context)
                .load(url)
                .override(maxWidth, maxHeight)
                .into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Grid cells use a fixed 200 by 200 override.
        Glide.t(context)
                .load(url)
                .override(200, 200)
                .c()
                .R(R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        // Pausing and resuming are skipped, just like loads, when the context fails the check.
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context).s();
    }

    @Override
    public void resumeRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context).t();
    }

}
