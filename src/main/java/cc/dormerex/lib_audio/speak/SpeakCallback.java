package cc.dormerex.lib_audio.speak;

/**
 * Each engine calls one of them when its speech ends or fails.
 */
public interface SpeakCallback {
    void onFinish();
    void onError();
}
