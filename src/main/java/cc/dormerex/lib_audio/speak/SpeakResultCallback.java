/*
 * Listener that an engine calls when an utterance finishes or fails.
 */
package cc.dormerex.lib_audio.speak;

/**
 * 语音合成监听
 */
public interface SpeakResultCallback {
    void onDone();

    void onError();
}
