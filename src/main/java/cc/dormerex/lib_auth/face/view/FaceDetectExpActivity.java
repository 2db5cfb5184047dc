/*
 * Extends the SDK's face collection screen so that, once detection ends, one face image is handed
 * back through the shared ConfigHolder rather than the result intent. On OK the captured images
 * are ranked by the score held in each key and the best one's base64 string is stored. On timeout
 * an empty string is stored instead. Both paths then finish with RESULT_OK.
 */
package cc.dormerex.lib_auth.face.view;

import android.view.View;

import app.config.ConfigHolder;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人脸采集页面
 */
public class FaceDetectExpActivity extends FaceDetectActivity {


    /**
     * Null is stored as an empty string, and RESULT_OK is set whatever the string holds, so
     * RESULT_OK alone does not mean an image was captured.
     */
    public final void returnResult(String base64) {

        ConfigHolder.getInstance().setValue(base64 == null ? "" : base64);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 获取最佳照片的base64编码
     */
    public final String getBestImageBase64(HashMap<String, ImageInfo> bestImageMap, HashMap<String, ImageInfo> videoBase64) {
        List<Map.Entry<String, ImageInfo>> imageList = null;
        if (bestImageMap != null && bestImageMap.size() > 0) {
            imageList = new ArrayList(bestImageMap.entrySet());
            // Sorts by the third underscore-separated part of each key read as a float, largest
            // first; keys a_b_0.8 and a_b_0.95 sort as 0.95 then 0.8. A key with fewer than three
            // parts or a non-numeric third part throws while sorting.
            Collections.sort(imageList, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> a, Map.Entry<String, ImageInfo> b) {
                    String aKey = a.getKey().split("_")[2];
                    String bKey = b.getKey().split("_")[2];
                    return Float.valueOf(bKey).compareTo(Float.valueOf(aKey));
                }
            });

        }
        // Null when the map is null or empty, otherwise the first entry after sorting, which is
        // the highest-scored image.
        return imageList == null ? null : imageList.get(0).getValue().getBase64();
    }

    @Override
    public void onDetectCompletion(FaceStatusNewEnum status, String message, HashMap<String, ImageInfo> base64ImageMap, HashMap<String, ImageInfo> videoBase64Map) {
        super.onDetectCompletion(status, message, base64ImageMap, videoBase64Map);
        // Statuses other than OK and timeout leave the activity open and ConfigHolder unchanged.
        if (status == FaceStatusNewEnum.OK) {
            String base64 = getBestImageBase64(base64ImageMap, videoBase64Map);
            returnResult(base64);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            // The inherited background view is only shown if the parent has created it.
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            returnResult("");
        }
    }
}
