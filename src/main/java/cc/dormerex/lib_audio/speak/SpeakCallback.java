package cc.dormerex.lib_audio.speak;

/**
 * Only BaiduSpeechEngine and TtsEngine invoke these; KeySoundEngine never does.
 */
public interface SpeakCallback {
    void onFinish();
    void onError();
}
