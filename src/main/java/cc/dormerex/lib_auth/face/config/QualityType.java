/*
 * Integer constants naming three quality levels, ordered from low (1) to high (3).
 */
package cc.dormerex.lib_auth.face.config;

import androidx.annotation.Keep;

/**
 * 质量类型
 *
 */
@Keep
public class QualityType {

    public static final int QUALITY_LOW = 1;

    public static final int QUALITY_NORMAL = 2;

    public static final int QUALITY_HIGH = 3;
}
