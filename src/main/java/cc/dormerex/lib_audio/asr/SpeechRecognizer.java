/*
 * Defines the recognizer contract: a caller may take defaults from createParams and pass
 * credentials to configure, then start a run. That run's listener gets a start, text results
 * marked final or not, volume levels, an end and errors. stop, cancel and destroy end the run or
 * free its resources.
 */
package cc.dormerex.lib_audio.asr;

import androidx.annotation.NonNull;

/**
 * 统一语音识别器接口
 */
public interface SpeechRecognizer {

    /**
     * 创建默认识别参数
     */
    default RecognizeConfig createParams() {
        return new RecognizeConfig();
    }

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void configure(@NonNull String appId, @NonNull String appKey, @NonNull RecognizeOptions options) {}

    /**
     * 开始识别
     */
    void start(RecognizeListener l, RecognizeConfig params);

    /* 【停止/取消】 */

    /**
     * 停止识别
     */
    void stop();

    /**
     * 取消识别
     */
    void cancel();

    /* 【资源管理】 */

    /**
     * 释放识别相关资源
     */
    void destroy();

    /* 【回调接口】 */
    interface RecognizeListener {
        /**
         * 开始回调
         */
        void onStart();

        /**
         * 结果回调
         */
        void onResult(String text, boolean isFinal);

        /**
         * 音量回调
         */
        default void onVolumeChanged(int level) {}

        /**
         * 结束回调
         */
        void onEnd();


        /**
         * 错误回调
         */
        void onError(Exception e);
    }

    interface RecognizeOptions {
    }
}
