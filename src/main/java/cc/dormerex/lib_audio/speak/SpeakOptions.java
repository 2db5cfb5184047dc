/*
 * Carries one utterance's rate, pitch, volume, utterance ID and listener, and fills any null
 * argument from static defaults that an engine sets just before it constructs the options.
 */
package cc.dormerex.lib_audio.speak;

public class SpeakOptions {
    /**
     * 语速
     */
    float rate;
    /**
     * 音调
     */
    float pitch;
    /**
     * 音量
     */
    float volume;
    /**
     * 播放的ID
     */
    String callbackID;

    /**
     * 语音合成监听器
     */
    SpeakResultCallback speakResultCallback;


    /**
     * These defaults are shared by every engine and setDefault overwrites them, so a SpeakOptions
     * takes whichever engine's defaults were set last; before any call they are 0 and null.
     */
    private static float defaultRate;
    private static float defaultPitch;
    private static float defaultVolume;
    private static String defaultCallbackID;

    public SpeakOptions(Float rate, Float pitch, Float volume, String callbackID, SpeakResultCallback speakResultCallback) {
        this.rate = (rate == null) ? defaultRate : rate;
        this.pitch = (pitch == null) ? defaultPitch : pitch;
        this.volume = (volume == null) ? defaultVolume : volume;
        this.callbackID = (callbackID == null) ? defaultCallbackID : callbackID;
        this.speakResultCallback = speakResultCallback;
    }

    public static void setDefault(float defaultRate, float defaultPitch, float defaultVolume) {
        SpeakOptions.defaultRate = defaultRate;
        SpeakOptions.defaultPitch = defaultPitch;
        SpeakOptions.defaultVolume = defaultVolume;
        // Millisecond time modulo 100 gives an ID from "0" to "99"; for example, a time ending in
        // 1234 gives "34".
        SpeakOptions.defaultCallbackID = String.valueOf((int) (System.currentTimeMillis() % 100));
    }

}
