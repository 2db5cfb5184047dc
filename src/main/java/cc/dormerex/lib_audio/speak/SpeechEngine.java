/*
 * Common contract of the speech backends; Speak keeps one per SpeakType and forwards each call to
 * it.
 */
package cc.dormerex.lib_audio.speak;

public interface SpeechEngine {
    SpeakParams createParams(Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback);
    void speakWithParams(String text, SpeakParams params);
    void speak(String text);
    boolean isReady();
    void destroy();
    void stop();
}
