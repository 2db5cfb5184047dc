/*
 * Drives one camera through camera2 for a preview and JPEG stills. openCamera picks the device,
 * makes an ImageReader and opens the camera; onOpened and setSurface both call startSession, so
 * whichever comes last builds a session holding the reader's surface and, when valid, the preview
 * surface. takePicture works only once that session is configured, and its JPEG arrives through
 * onImageAvailable, which hands it to the image listener or frees it. release closes session,
 * device and reader and resets them to null.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The back camera over camera2: a preview on the view's surface and JPEG stills into an
 * ImageReader, whose frames go to the image listener. Callbacks run on the main thread.
 */
public class CameraProxy {

    private static final String TAG = "CameraProxy";
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when no camera was found; setPreviewSize then does nothing.
     */
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    public ImageReader imageReader;
    private SurfaceHolder surfaceHolder;
    private ImageReader.OnImageAvailableListener imageListener;

    public CameraProxy(Activity activity) {
        this.activity = activity;
    }

    public void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id is kept as a fallback and any back-facing id replaces it, so the
                // last back-facing camera wins: ids "0" back, "1" front, "2" back give "2"; only
                // front cameras give "0".
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) cameraId = id;
            }
            if (cameraId == null) return;
            characteristics = manager.getCameraCharacteristics(cameraId);
            Size size = largest(ImageFormat.JPEG, new Size(1920, 1080));
            // At most two images can be held at once, so each frame must be acquired and closed to
            // leave room for later ones.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
            // onOpened starts a session at once; if setSurface has not run yet, that session holds
            // only the reader's surface and setSurface rebuilds it later.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // With cameraDevice null, takePicture returns false and startSession does
                    // nothing until the camera is opened again.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "open camera failed", e);
        }
    }

    public void setSurface(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Rebuilds the session so it picks up the new preview surface; before the camera has
        // opened this only stores the holder.
        startSession();
    }

    /**
     * Sizes the preview to the largest preview size the camera gives within the view.
     */
    public void setPreviewSize(int width, int height) {
        if (surfaceHolder == null || characteristics == null) return;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) return;
        Size best = null;
        for (Size size : map.getOutputSizes(SurfaceHolder.class)) {
            // Camera sizes are landscape; the view may be portrait.
            boolean fits = Math.max(size.getWidth(), size.getHeight()) <= Math.max(width, height)
                    && Math.min(size.getWidth(), size.getHeight()) <= Math.min(width, height);
            // Example: for a 1080×2160 view, 1920×1080 fits (1920 ≤ 2160, 1080 ≤ 1080) but
            // 2560×1440 does not (1440 > 1080), so the larger-area choice is made only among
            // fitting sizes.
            if (fits && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) best = size;
        }
        // When no size fits, the holder keeps its current size.
        if (best != null) surfaceHolder.setFixedSize(best.getWidth(), best.getHeight());
    }

    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        imageListener = listener;
    }

    /**
     * Takes one still when enabled; its frame reaches the image listener. False when no still
     * was asked for (camera not open, closed or failing): no frame will come.
     */
    public boolean takePicture(boolean enabled) {
        // session is set only in onConfigured, so a call made before the session is ready returns
        // false.
        if (!enabled || session == null || cameraDevice == null) return false;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The JPEG orientation is the sensor's orientation alone; the device's current
            // rotation is not added.
            if (orientation != null) builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
            session.capture(builder.build(), null, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "capture failed", e);
            return false;
        }
    }

    public void release() {
        if (session != null) session.close();
        if (cameraDevice != null) cameraDevice.close();
        if (imageReader != null) imageReader.close();
        session = null;
        cameraDevice = null;
        // With these fields null, takePicture returns false and startSession returns early.
        imageReader = null;
    }

    private void startSession() {
        if (cameraDevice == null) return;
        // The previous session is closed before another is built from the current surfaces.
        if (session != null) session.close();
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(imageReader.getSurface());
        Surface preview = surfaceHolder == null ? null : surfaceHolder.getSurface();
        // A holder whose surface is not yet valid is left out, so the session is configured for
        // stills only.
        if (preview != null && preview.isValid()) surfaces.add(preview);
        try {
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    // With only the reader's surface there is no preview to repeat; stills still
                    // work through the stored session.
                    if (surfaces.size() < 2) return;
                    try {
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(preview);
                        configured.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "preview failed", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    Log.e(TAG, "camera session failed");
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "camera session failed", e);
        }
    }

    private void onImageAvailable(ImageReader reader) {
        if (imageListener != null) {
            imageListener.onImageAvailable(reader);
            return;
        }
        // Nobody waits for this frame: free its buffer.
        Image image = reader.acquireNextImage();
        if (image != null) image.close();
    }

    /**
     * Picks the largest output size by area for the format, e.g. 4000×3000 over 1920×1080; the
     * fallback is used only when the camera lists none.
     */
    private Size largest(int format, Size fallback) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(format);
        if (sizes == null || sizes.length == 0) return fallback;
        Size best = sizes[0];
        for (Size size : sizes) {
            if (size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) best = size;
        }
        return best;
    }
}
