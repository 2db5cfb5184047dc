/*
 * Process-wide singleton: init picks one of three fixed threshold sets by level, and getConfig
 * returns it until the next init. Before any init, or after an init with an unknown level,
 * getConfig returns null.
 */
package quality;

import android.content.Context;

import cc.dormerex.lib_auth.face.config.QualityType;

/**
 * Holds the face quality thresholds of the chosen level (QualityType: 1 low, 2 normal, 3 high);
 * a higher level is stricter. An unknown level leaves no config.
 */
public class FaceQualityManager {
    private static final FaceQualityManager INSTANCE = new FaceQualityManager();
    private FaceQualityConfig config;

    public static FaceQualityManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, int level) {
        switch (level) {
            case QualityType.QUALITY_LOW:
                // The low level is the loosest. Blur and occlusion go from 0.8 at low to 0.5 at
                // high, head angles from 30 to 15, and the brightness range narrows from 30-240 to
                // 50-200.
                config = new FaceQualityConfig(0.8f, 30, 240, 0.8f, 30);
                break;
            case QualityType.QUALITY_NORMAL:
                config = new FaceQualityConfig(0.6f, 40, 220, 0.6f, 20);
                break;
            case QualityType.QUALITY_HIGH:
                config = new FaceQualityConfig(0.5f, 50, 200, 0.5f, 15);
                break;
            default:
                config = null;
        }
    }

    public FaceQualityConfig getConfig() {
        return config;
    }
}
