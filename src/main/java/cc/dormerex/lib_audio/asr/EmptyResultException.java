/*
 * Reported by AsrBackend.finish when the final transcript is empty after trimming.
 */
package cc.dormerex.lib_audio.asr;

public class EmptyResultException extends Exception {
    public EmptyResultException() {
        super("语音识别结果为空");
    }
}
