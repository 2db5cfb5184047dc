// Stand-in for the Baidu face UI module's CameraPreviewUtils (not served): the preview size choice
// that CameraPreviewManager calls.
package com.baidu.idl.face.platform.ui.utils;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

public class CameraPreviewUtils {

    /**
     * The supported preview size whose aspect ratio is nearest the screen's (camera sizes are
     * landscape, so the screen is compared turned landscape), the nearest to the screen's longer
     * side among equals; the current preview size when none is listed.
     */
    public static Point getBestPreview(Camera.Parameters parameters, Point screen) {
        int longSide = Math.max(screen.x, screen.y);
        float screenRatio = (float) longSide / Math.max(1, Math.min(screen.x, screen.y));
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            float bestDiff = Float.MAX_VALUE;
            for (Camera.Size size : sizes) {
                float diff = Math.abs((float) size.width / size.height - screenRatio);
                if (diff < bestDiff || diff == bestDiff
                        && Math.abs(size.width - longSide) < Math.abs(best.width - longSide)) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return new Point(best.width, best.height);
    }
}
