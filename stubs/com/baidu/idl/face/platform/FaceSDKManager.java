// Stand-in for the Baidu face platform SDK's FaceSDKManager (not served), a plain one that lets
// the app's code run. Its licence check stays in force and always refuses: no licence can be
// verified here, so the SDK never counts as initialised and no face screen may start.
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {
    public static final int LICENSE_REFUSED = -1;
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();
    private boolean initFlag = false;
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        initFlag = false;
        callback.initFailure(LICENSE_REFUSED, "licence refused: " + licenseId + " (" + licenseFileName + ")");
    }

    public boolean getInitFlag() {
        return initFlag;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
