/*
 * Contract for a speech recognizer: start it with a result callback, then stop to submit the
 * audio, cancel it, or destroy it to release it.
 */
package cc.dormerex.lib_audio.asr;

public interface AsrInterface {
    /**
     * 语音识别
     */
    void start(AsrCallback asrCallback);

    /**
     * 关闭识别服务
     */
    void cancel();

    /**
     * 提交已上传的音频
     */
    void stop();

    /**
     * 释放
     */
    void destroy();

    /**
     * 语音识别的回调
     */
    interface AsrCallback {
        void callback(String s);
    }

}
