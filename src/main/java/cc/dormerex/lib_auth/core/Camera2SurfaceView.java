/*
 * Hosts a camera preview on a SurfaceView and owns the CameraProxy that draws to it. The proxy is
 * created together with the view. It receives the surface and the view's current size when the
 * surface is created, and it is released when the surface is destroyed, so its lifetime follows
 * the surface.
 */
package cc.dormerex.lib_auth.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import camera.CameraProxy;

public class Camera2SurfaceView extends SurfaceView {

    public CameraProxy cameraProxy;

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        getHolder().addCallback(holderCallback);
        // The cast requires the view to be inflated with an Activity context, and any other
        // context throws ClassCastException.
        cameraProxy = new CameraProxy((Activity) context);
    }

    public final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            cameraProxy.setSurface(holder);
            // This passes the size laid out at creation, and sizes reported later to
            // surfaceChanged are not forwarded.
            cameraProxy.setPreviewSize(Camera2SurfaceView.this.getWidth(), Camera2SurfaceView.this.getHeight());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraProxy.release();
        }
    };

    public CameraProxy getCameraProxy() {
        return cameraProxy;
    }
}
