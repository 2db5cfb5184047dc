/*
 * Singleton that runs a front-camera preview on a SurfaceView and hands each preview frame to a
 * CameraDataCallback, together with the chosen preview size and rotation. startPreview only stores
 * the view, display size and callback and registers itself as a SurfaceHolder callback. The camera
 * is opened later in surfaceCreated, which sets mSurfaceCreated so openCamera can proceed.
 * openCamera picks a camera, sets display orientation and preview size, then starts the preview.
 * stopPreview, which surfaceDestroyed also calls, detaches callbacks, releases the camera and
 * unregisters from the holder. The flip and rotate helpers work on a Y plane followed by
 * interleaved two-byte chroma pairs.
 */
package com.baidu.idl.face.platform.ui.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.baidu.idl.face.platform.ui.callback.CameraDataCallback;
import com.baidu.idl.face.platform.utils.APIUtils;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * 工具类，用于处理践行检测相机预览事件
 */
public class CameraPreviewManager implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreviewManager";
    /**
     * The one instance, created lazily by getInstance.
     */
    private static volatile CameraPreviewManager instance = null;
    private Camera mCamera;
    // 当前摄像机
    private int mCameraId;
    /**
     * Fetched on the first successful open and reused while it is non-null.
     */
    private Camera.Parameters mCameraParam;
    /**
     * Set by surfaceCreated and cleared on destroy or stop; openCamera does nothing while it is
     * false.
     */
    private boolean mSurfaceCreated = false;
    // 屏幕宽度
    private int mDisplayWidth;
    // 屏幕高度
    private int mDisplayHeight;
    // 摄像头预览数据
    private CameraDataCallback mCameraDataCallback;
    // 视图
    private SurfaceView mSurfaceView;
    // 视图
    private SurfaceHolder mSurfaceHolder;
    // 上下文
    private Context mContext;
    /**
     * Applied through setDisplayOrientation and passed along with every frame.
     */
    private int mPreviewDegree;

    /**
     * 屏幕旋转角度
     *
     * @param context Context
     * @return integer
     */
    private int displayOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // An unrecognised rotation is treated as 0 degrees.
            default:
                break;
        }

        // Fallback used before Gingerbread: the inverse of the display rotation, e.g. 90 becomes
        // 270.
        int result = (360 - degrees) % 360;
        if (APIUtils.hasGingerbread()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            // Front camera: the sensor angle is added, then negated to offset mirroring; sensor
            // 270 at display 0 gives 270, then 90. Back camera, sensor 90 at display 90: (90 - 90
            // + 360) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    /**
     * 图像水平翻转
     *
     * @param data   字节数据
     * @param width  图像宽度
     * @param height 图像高度
     */
    private void flipImageHorizontal(byte[] data, int width, int height) {
        // 处理Y
        for (int row = 0; row < height; row++) {
            // Each Y row is reversed in place by swapping from both ends until they meet; with
            // width 4, row 0 swaps 0↔3 and 1↔2.
            int index = row * width;
            int endRow = (row + 1) * width - 1;
            while (index < endRow) {
                byte c = data[index];
                data[index++] = data[endRow];
                data[endRow--] = c;
            }
        }

        // 处理UV
        int position = width * height;
        // The chroma plane starts at width*height and has height/2 rows. Pairs are swapped as
        // units so each pair keeps its byte order; with width 4, bytes 0,1 trade places with bytes
        // 2,3.
        for (int row = 0; row < height / 2; row++) {
            int index = row * width;
            int endRow = (row + 1) * width - 2;
            while (index < endRow) {
                byte c = data[position + index];
                data[position + index] = data[position + endRow];
                data[position + endRow] = c;
                c = data[position + index + 1];
                data[position + index + 1] = data[position + endRow + 1];
                data[position + endRow + 1] = c;
                index += 2;
                endRow -= 2;
            }
        }
    }

    /**
     * 图像垂直翻转
     *
     * @param data   字节数据
     * @param width  图像宽度
     * @param height 图像高度
     */
    private byte[] flipImageVertical(byte[] data, int width, int height) {
        // Writes into a new width*height*3/2 buffer and leaves the input unchanged.
        byte[] mirror = new byte[width * height * 3 / 2];
        int position;
        // Starts at the input's last row and walks each column upward, so output row r receives
        // input row height-1-r.
        int originPosition = width * (height - 1);
        for (int col = 0; col < width; col++) {
            int index = originPosition;
            position = col;
            for (int row = 0; row < height; row++) {
                mirror[position] = data[index];
                position += width;
                index -= width;
            }
            originPosition++;
        }

        //getYSize
        position = width * height;
        // The same row reversal for the chroma plane, starting at its last row and moving two
        // bytes per step.
        originPosition = width * (height / 2 - 1);
        for (int i = 0; i < width; i += 2) {
            int index = originPosition;
            int target = position + i;
            for (int j = 0; j < height / 2; j++) {
                mirror[target] = data[position + index];
                mirror[target + 1] = data[position + index + 1];
                target += width;
                index -= width;
            }
            originPosition += 2;
        }
        return mirror;
    }

    /**
     * 获取单例
     *
     * @return instance
     */
    public static CameraPreviewManager getInstance() {
        // Every call locks the class; the field is read after the block.
        synchronized (CameraPreviewManager.class) {
            if (instance == null) {
                instance = new CameraPreviewManager();
            }
        }
        return instance;
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        // Waits for surfaceCreated, because the preview is attached to the holder further down.
        if (!mSurfaceCreated) {
            return;
        }

        if (mCamera == null) {
            // An open failure is only logged; mCamera stays null and the check below returns.
            try {
                mCamera = openFront();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mCamera == null) {
            return;
        }

        if (mCameraParam == null) {
            try {
                mCameraParam = mCamera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        mCameraParam.setPictureFormat(ImageFormat.JPEG);
        mPreviewDegree = displayOrientation(mContext);
        mCamera.setDisplayOrientation(mPreviewDegree);

        // 选择合适的预览尺寸
        Point point = CameraPreviewUtils.getBestPreview(mCameraParam, new Point(mDisplayWidth, mDisplayHeight));

        // Final so the preview callback below can capture them.
        final int previewWidth = point.x;
        final int previewHeight = point.y;

        mCameraParam.setPreviewSize(previewWidth, previewHeight);
        mCamera.setParameters(mCameraParam);

        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.stopPreview();

            // Camera errors reported here are ignored.
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                }
            });

            // 前置预览数据回调
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The callback and degree are read on every frame, so values stored by a later
                    // startPreview or open take effect.
                    if (mCameraDataCallback != null) {
                        mCameraDataCallback.onGetCameraData(data, camera, previewWidth, previewHeight, mPreviewDegree);
                    }
                }
            });
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    /**
     * 打开相机
     *
     * @return Camera
     */
    private Camera openFront() {
        int index = 0;
        Camera camera;
        int cameraCount = Camera.getNumberOfCameras();
        // Returns null when the device has no camera; openCamera then stops.
        if (cameraCount == 0) {
            return null;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Finds the first front-facing camera.
        while (index < cameraCount) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
            index++;
        }
        // Falls back to camera 0 when no front camera exists. The chosen id is kept for
        // displayOrientation.
        if (index < cameraCount) {
            camera = Camera.open(index);
            mCameraId = index;
        } else {
            camera = Camera.open(0);
            mCameraId = 0;
        }
        return camera;
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        try {
            // If release throws, mCamera keeps its old reference.
            mCamera.release();
            mCamera = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 图像翻转180
     *
     * @param data   字节数据
     * @param width  图像宽度
     * @param height 图像高度
     */
    private byte[] rotate180Degree(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height * 3 / 2];
        int timer = 0;
        // Copies the Y bytes in reverse order.
        for (int i = width * height - 1; i >= 0; i--) {
            rotated[timer] = data[i];
            timer += 1;
        }
        // Walks the chroma pairs from the end, writing each pair in its original byte order. With
        // a 2x2 image, bytes 4 and 5 land at 4 and 5.
        for (int j = width * height * 3 / 2 - 1; j >= width * height; j -= 2) {
            rotated[timer + 1] = data[j];
            rotated[timer] = data[j - 1];
            timer += 2;
        }
        return rotated;
    }

    /**
     * 打开预览
     *
     * @param context         Context
     * @param surfaceView     SurfaceView
     * @param displayWidth    屏幕宽度
     * @param displayHeight   屏幕高度
     * @param cameraDataInter 数据回调
     */
    public void startPreview(Context context, SurfaceView surfaceView, int displayWidth,
                             int displayHeight, CameraDataCallback cameraDataInter) {
        SentryLogcatAdapter.i(TAG, "startPreview");
        // Returns without changing any stored state.
        if (surfaceView == null || surfaceView.getHolder() == null) {
            return;
        }
        mContext = context;
        mSurfaceView = surfaceView;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mCameraDataCallback = cameraDataInter;
        mSurfaceHolder = surfaceView.getHolder();
        // The camera itself opens only once surfaceCreated is received.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setSizeFromLayout();
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if (mCamera != null) {
            try {
                // Callbacks are cleared first so no further frames reach the CameraDataCallback.
                mCamera.setPreviewCallback(null);
                mCamera.setErrorCallback(null);
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(null);
                mSurfaceCreated = false;
                mSurfaceView = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the camera even when an earlier step throws.
                releaseCamera();
            }
        }
        // Unregisters so later surface events no longer reach this manager.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }
    }

    /**
     * Surface改变时调用
     *
     * @param surfaceHolder
     * @param format
     * @param w
     * @param h
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        SentryLogcatAdapter.i(TAG, "surfaceChanged");
        // Only records the holder; the preview size is not recomputed here.
        mSurfaceHolder = surfaceHolder;
    }

    /**
     * Surface创建时调用
     *
     * @param surfaceHolder
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SentryLogcatAdapter.i(TAG, "surfaceCreated");
        mSurfaceHolder = surfaceHolder;
        // Must be set before openCamera, which returns early while it is false.
        mSurfaceCreated = true;
        openCamera();
    }

    /**
     * Surface销毁时调用
     *
     * @param surfaceHolder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SentryLogcatAdapter.i(TAG, "surfaceDestroyed");
        // Cleared before stopping so openCamera will not proceed until the next surfaceCreated.
        mSurfaceCreated = false;
        mSurfaceHolder.removeCallback(this);
        stopPreview();
    }

}
