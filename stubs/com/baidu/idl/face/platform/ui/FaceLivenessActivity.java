// Stand-in for the Baidu faceplatform-ui module's liveness screen (not served), a plain one: the
// stand-in SDK never passes its licence check, so no liveness check runs and no completion comes.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    protected View mViewBg;

    public void onLivenessCompletion(FaceStatusNewEnum status, String message, HashMap<String, ImageInfo> base64ImageMap, HashMap<String, ImageInfo> videoBase64Map, int currentLivenessCount) {
    }
}
