package cc.dormerex.lib_audio.speak;

/**
 * Common interface of the Baidu, system TTS and number-clip engines. Build options with the same
 * engine's getSpeakOptions, since each engine fills in its own defaults.
 */
public interface SpeechInstance {
    /**
     * 获取播报参数
     *
     * @param rate     语速
     * @param pitch    音调
     * @param volume   音量
     * @param callback 监听器
     */
    SpeakOptions getSpeakOptions(Float rate, Float pitch, Float volume, String callbackID, SpeakResultCallback callback);

    /**
     * 普通播报
     */
    void speak(String text);

    /**
     * 播报
     *
     * @param options 播报参数
     */
    void speak(String text, SpeakOptions options);

    /**
     * 停止播报
     */
    void stop();

    /**
     * 释放
     */
    void destroy();

    /**
     * 可用性检查
     */
    boolean checkAvailable();
}
