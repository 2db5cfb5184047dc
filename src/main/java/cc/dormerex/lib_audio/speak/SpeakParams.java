/*
 * Holds one utterance's speed, pitch, volume, id and callback; a null argument takes the shared
 * static default. The TTS and Baidu engines reset those defaults in createParams before building.
 * Until setDefaults first runs, the defaults are 0 and null.
 */
package cc.dormerex.lib_audio.speak;

public class SpeakParams {
    public static float defaultSpeed;
    public static float defaultPitch;
    public static float defaultVolume;
    public static String defaultUtteranceId;
    public float speed;
    public float pitch;
    public float volume;
    public String utteranceId;
    public SpeakCallback callback;

    public static void setDefaults(float speed, float pitch, float volume) {
        SpeakParams.defaultSpeed = speed;
        SpeakParams.defaultPitch = pitch;
        SpeakParams.defaultVolume = volume;
        // The id is taken from the clock: milliseconds ending in 4237 give "37", so ids run from
        // "0" to "99".
        SpeakParams.defaultUtteranceId = String.valueOf((int)(System.currentTimeMillis() % 100L));
    }

    public SpeakParams(Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback) {
        this.speed = speed==null ? SpeakParams.defaultSpeed : speed;
        this.pitch = pitch==null ? defaultPitch : pitch;
        this.volume = volume==null ? defaultVolume : volume;
        this.utteranceId = utteranceId==null ? defaultUtteranceId : utteranceId;
        this.callback = callback;
    }
}
