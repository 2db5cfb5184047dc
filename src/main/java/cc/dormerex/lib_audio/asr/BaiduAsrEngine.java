/*
 * Adapts the Baidu speech SDK's EventManager to SpeechRecognizer. initialize wraps initEngine in
 * an Observable. When Audio.isAgreed() holds, initEngine builds the manager once with default
 * sound and model parameters and emits true; otherwise it emits false. start subscribes to it and
 * calls startListening only on true. startListening swaps in a new EventListener that turns
 * volume, ready, partial, finish and error events into RecognizeListener calls, then sends
 * asr.start with the shared params map serialized as JSON.
 */
package cc.dormerex.lib_audio.asr;

import androidx.activity.ComponentActivity;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Wraps the Baidu EventManager. The engine is created only after Audio.isAgreed(); until
 * then start does nothing, and stop and cancel are no-ops.
 */
public class BaiduAsrEngine implements SpeechRecognizer {
    /**
     * Null until initEngine runs with agreement given, and null again after destroy.
     */
    public EventManager eventManager; // 百度 SDK
    /**
     * Reused across starts. applyParams rewrites keys only when the config signature changes, and
     * keys it does not touch keep their earlier values.
     */
    public Map<String, Object> params;
    /**
     * The listener currently registered. It is replaced on every startListening.
     */
    public EventListener listener;
    /**
     * The describe() string of the last applied config. It is reset to "" whenever the engine is
     * created, so the first applyParams always writes.
     */
    public String lastSignature = "";
    public final ComponentActivity activity;

    public BaiduAsrEngine(ComponentActivity activity) {
        this.activity = activity;
        // 启动时即初始化
        initialize();
    }

    @Override
    public void start(RecognizeListener callback, RecognizeConfig config) {
        // 初始化引擎，可用时再启动
        initialize().subscribe(result -> startIfGranted(callback, config, (Boolean) result));
    }

    @Override
    public void stop() {
        if (eventManager != null) {
            // 结束录音
            eventManager.send("asr.stop", null, null, 0, 0);
        }
    }

    @Override
    public void cancel() {
        if (eventManager != null) {
            eventManager.send("asr.cancel", null, null, 0, 0);
        }
    }

    @Override
    public void destroy() {
        // Cancels recognition, unregisters the listener and drops the reference. The next initialize
        // creates a fresh engine, because initEngine checks for null.
        if (eventManager != null) {
            eventManager.send("asr.cancel", null, null, 0, 0);
            eventManager.unregisterListener(listener);
            eventManager = null;
        }
    }

    public final void startListening(RecognizeListener callback, RecognizeConfig config) {
        // Does nothing unless initEngine has built the engine.
        if (eventManager == null) return;
        // 取消之前的侦听器
        eventManager.unregisterListener(listener);
        // Captured so the listener later unregisters from the manager it was registered on, even
        // after eventManager has been replaced or nulled.
        final EventManager manager = eventManager;
        // 创建侦听器
        listener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                if (listener == null) {
                    return;
                }
                switch (name) {
                    case "asr.volume": {
                        // 音量回调消息
                        try {
                            JSONObject json = new JSONObject(params);
                            // For example, a volume-percent of 50 maps to floor(50 / 100 × 30) =
                            // 15 on the 0..30 scale.
                            int volume = json.getInt("volume-percent");
                            callback.onVolumeChanged((int) Math.floor(volume * 1.0 / 100 * 30));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "asr.ready":
                        // 引擎就绪，开始说话
                        callback.onStart();
                        break;
                    case "asr.partial": {
                        // 识别回调消息，临时的识别结果和最终结果都在里面，需要解析
                        try {
                            JSONObject json = new JSONObject(params);
                            // Partial hypotheses are dropped; only a final_result is forwarded, as
                            // a last chunk.
                            if ("final_result".equalsIgnoreCase(json.getString("result_type"))) {
                                // 最终结果
                                callback.onResult(json.getString("best_result"), true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "asr.finish": {
                        // 识别结束消息
                        manager.unregisterListener(listener);
                        try {
                            JSONObject json = new JSONObject(params);
                            // An error of 0 means normal completion and calls onEnd. Any other
                            // value reports desc as an error, and malformed JSON also reaches
                            // onError.
                            int error = json.getInt("error");
                            if (error == 0) {
                                callback.onEnd();
                            } else {
                                callback.onError(new Exception(json.getString("desc")));
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                        break;
                    }
                    case "asr.error":
                        manager.unregisterListener(listener);
                        // The raw params string becomes the error message.
                        callback.onError(new Exception(params));
                        break;
                    default:
                }
            }
        };
        // 注册侦听器
        eventManager.registerListener(listener);
        // 录音参数
        RecognizeConfig thisParams = config == null ? createParams() : config;
        applyParams(thisParams);
        // 启动识别
        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);
    }

    public final Observable initialize() {
        return Observable.create(this::initEngine);
    }

    // 参数有改动时更新识别参数
    public final void applyParams(RecognizeConfig config) {
        if (eventManager == null) return;
        // Two configs with the same describe() output are treated as identical, so nothing is
        // rewritten.
        String signature = config.describe();
        if (!Objects.equals(lastSignature, signature)) {
            // 改变
            lastSignature = signature;
            Pattern pattern = Pattern.compile("^\\d+$");
            // Only an all-digit language replaces pid. Otherwise the earlier pid, initially 1537,
            // stays.
            if (pattern.matcher(config.language).matches()) {
                params.put("pid", Integer.parseInt(config.language));
            }
            // 是否关闭标点
            params.put("disable-punctuation", config.normalize == 0);
            // VAD 模式：dnn 或 touch
            params.put("vad", config.punctuation == 1 ? "dnn" : "touch");
            // 是否开启长语音
            params.put("enable.long.speech", config.maxDuration == -1);
            // 尾端静音超时
            params.put("vad.endpoint-timeout", config.endSilence);
        }
    }

    // 创建引擎，未同意隐私协议时返回 false
    public final void initEngine(ObservableEmitter emitter) {
        if (Audio.isAgreed()) {
            // An existing manager is reused as is, with params and lastSignature left untouched.
            if (eventManager != null) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            // 创建引擎
            eventManager = EventManagerFactory.create(activity, "asr");
            // 默认参数
            params = new LinkedHashMap<>();
            // Cleared so the applyParams call below always writes the defaults into the new map.
            lastSignature = "";
            // 录音提示音
            params.put("sound_start", R.raw.bdspeech_recognition_start);
            params.put("sound_end", R.raw.bdspeech_speech_end);
            params.put("sound_success", R.raw.bdspeech_recognition_success);
            params.put("sound_error", R.raw.bdspeech_recognition_error);
            params.put("sound_cancel", R.raw.bdspeech_recognition_cancel);
            params.put("audio.sound-sync", false);
            params.put("pid", 1537);
            // 回调音量
            params.put("accept-audio-volume", true);
            // 不回调音频数据
            params.put("accept-audio-data", false);
            // 自定义参数
            applyParams(createParams());
            emitter.onNext(true);
            emitter.onComplete();
        } else {
            // Without agreement, no engine is created and false is emitted, which makes start a
            // no-op.
            emitter.onNext(false);
            emitter.onComplete();
        }
    }

    public final void startIfGranted(RecognizeListener callback, RecognizeConfig params, Boolean ok) {
        // On false, nothing happens and the callback is never notified.
        if (ok) startListening(callback, params);
    }
}
