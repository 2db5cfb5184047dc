// Stand-in for the Baidu face SDK's APIUtils (not served): the Android version check that
// CameraPreviewManager calls.
package com.baidu.idl.face.platform.utils;

import android.os.Build;

public class APIUtils {
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
