package com.baidu.idl.face.platform.ui.callback;

import android.hardware.Camera;

/**
 * 数据回调
 */
public interface CameraDataCallback {

    /**
     * 数据回调
     *
     * @param data       帧数据数组
     * @param camera     摄像机
     * @param imgWidth   图像宽度
     * @param imgHeight  图像高度
     * @param imgDegrees 图像旋转角度
     */
    public void onGetCameraData(byte[] data, Camera camera, int imgWidth, int imgHeight, int imgDegrees);
}
