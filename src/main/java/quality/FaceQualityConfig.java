/*
 * Immutable holder of five thresholds, set once in the constructor and read through getters. One
 * occlusion value serves all seven face regions, and one head angle serves pitch, yaw and roll, so
 * those getters always agree with each other. Brightness and brightnessMax bound the allowed
 * brightness from below and above.
 */
package quality;

/**
 * Face image quality thresholds: blur, occlusion and the not-face score are 0-1 limits, brightness
 * a 0-255 range, head angles degrees.
 */
public class FaceQualityConfig {
    private final float blurness;
    private final float brightness;
    private final float brightnessMax;
    private final float occlusion;
    private final int headAngle;

    public FaceQualityConfig(float blurness, float brightness, float brightnessMax, float occlusion, int headAngle) {
        this.blurness = blurness;
        this.brightness = brightness;
        this.brightnessMax = brightnessMax;
        this.occlusion = occlusion;
        this.headAngle = headAngle;
    }

    public float getBlurness() { return blurness; }
    public float getBrightness() { return brightness; }
    public float getBrightnessMax() { return brightnessMax; }
    /**
     * Every occlusion getter, from left eye to chin, returns this same field.
     */
    public float getOcclusionLeftEye() { return occlusion; }
    public float getOcclusionRightEye() { return occlusion; }
    public float getOcclusionNose() { return occlusion; }
    public float getOcclusionMouth() { return occlusion; }
    public float getOcclusionLeftContour() { return occlusion; }
    public float getOcclusionRightContour() { return occlusion; }
    public float getOcclusionChin() { return occlusion; }
    /**
     * Pitch, yaw and roll all return headAngle; at the normal level, for example, each is 20.
     */
    public int getHeadPitch() { return headAngle; }
    public int getHeadYaw() { return headAngle; }
    public int getHeadRoll() { return headAngle; }
}
