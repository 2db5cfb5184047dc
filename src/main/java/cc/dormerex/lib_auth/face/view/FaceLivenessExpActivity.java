/*
 * Extends the SDK's liveness-check screen so that, when the check ends, one face image reaches the
 * caller through the shared ConfigHolder. On OK the image map is ranked by the score in each key
 * and the best entry's base64 is stored. On timeout the background view is shown and an empty
 * string is stored. Both paths finish with RESULT_OK, so only the stored string tells the cases
 * apart.
 */
package cc.dormerex.lib_auth.face.view;

import android.view.View;

import app.config.ConfigHolder;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活体检测页面
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {

    /**
     * Null becomes an empty string, so ConfigHolder receives a non-null value before the activity
     * finishes.
     */
    public final void returnResult(String base64) {
        ConfigHolder.getInstance().setValue(base64 == null ? "" : base64);
        setResult(RESULT_OK);
        finish();
    }

    public final String getBestImageBase64(HashMap<String, ImageInfo> bestImageMap, HashMap<String, ImageInfo> videoBase64) {
        List<Map.Entry<String, ImageInfo>> imageList = null;
        if (bestImageMap != null && bestImageMap.size() > 0) {
            imageList = new ArrayList(bestImageMap.entrySet());
            // Descending order by the float after the second underscore of each key; keys x_y_0.7
            // and x_y_0.9 sort as 0.9 then 0.7. A key without that part, or with non-numeric text
            // there, throws during sorting.
            Collections.sort(imageList, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> a, Map.Entry<String, ImageInfo> b) {
                    String aKey = a.getKey().split("_")[2];
                    String bKey = b.getKey().split("_")[2];
                    return Float.valueOf(bKey).compareTo(Float.valueOf(aKey));
                }
            });

        }
        // An empty or null map yields null, which returnResult then stores as an empty string.
        return imageList == null ? null : imageList.get(0).getValue().getBase64();
    }

    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message, HashMap<String, ImageInfo> base64ImageMap, HashMap<String, ImageInfo> videoBase64Map, int currentLivenessCount) {
        super.onLivenessCompletion(status, message, base64ImageMap, videoBase64Map, currentLivenessCount);
        // Any status besides OK and timeout returns without finishing, leaving the screen open and
        // ConfigHolder as it was.
        if (status == FaceStatusNewEnum.OK) {
            String base64 = getBestImageBase64(base64ImageMap, videoBase64Map);
            returnResult(base64);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            returnResult("");
        }
    }
}
