/*
 * Runs Baidu speech recognition through the SDK's event manager and hands final results to a
 * caller's callback. The engine is created lazily: the constructor tries, and each start tries
 * again, because creation is skipped until Audio.init has supplied an Application. start obtains
 * the record-audio permission once per instance, then sends "asr.start" with the options as JSON.
 * The registered listener forwards final results, and cancel, stop and destroy send commands to
 * the same engine.
 */
package cc.dormerex.lib_audio.asr;

import android.Manifest;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsrBaidu implements AsrInterface {

    private final PermissionLauncher permissionLauncher;
    /**
     * Set after the first granted request, so later starts skip the permission round trip.
     */
    private boolean isGranted = false;
    private EventManager asr;
    private Map<String, Object> asrOptions;
    private AsrCallback mAsrCallback;


    public AsrBaidu(PermissionLauncher permissionLauncher) {
        this.permissionLauncher = permissionLauncher;
        initAsr();
    }

    private void initAsr() {
        // Returns early when Audio.init has not run or the engine already exists, so repeated
        // calls never register the listener twice.
        if (Audio.getApplication() == null || asr != null) {
            return;
        }
        asr = EventManagerFactory.create(Audio.getApplication(), "asr");
        asr.registerListener(onEventListener);

        // LinkedHashMap keeps insertion order, so the JSON sent to the SDK lists the keys in the
        // order they are put here.
        asrOptions = new LinkedHashMap<>();
        asrOptions.put("sound_start", R.raw.bdspeech_recognition_start);
        asrOptions.put("sound_end", R.raw.bdspeech_speech_end);
        asrOptions.put("sound_success", R.raw.bdspeech_recognition_success);
        asrOptions.put("sound_error", R.raw.bdspeech_recognition_error);
        asrOptions.put("sound_cancel", R.raw.bdspeech_recognition_cancel);

        //设置识别的语言类型
        asrOptions.put("pid", 1537);
        asrOptions.put("accept-audio-volume", false);//录音状态回调
        asrOptions.put("accept-audio-data", false);//是否将录音二进制回调
        asrOptions.put("disable-punctuation", true);//是否禁用标点
    }


    private final EventListener onEventListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            // Only "asr.partial" events whose params contain the "final_result" key reach the
            // callback; other events and intermediate partials are dropped, and the raw params
            // string is passed on without parsing.
            if (name.equals("asr.partial") && params != null && !params.isEmpty()) {
                if (params.contains("\"final_result\"")) {
                    mAsrCallback.callback(params);
                }
            }
        }
    };


    /**
     * 语音识别
     */
    @Override
    public void start(AsrCallback asrCallback) {
        if (isGranted) {
            _start(asrCallback);
            return;
        }
        permissionLauncher.setPermissionMessage("录音").requestPermission(Manifest.permission.RECORD_AUDIO, new PermissionLauncher.OnPermissionResult() {
            @Override
            public void onSuccess() {
                isGranted = true;
                _start(asrCallback);
            }

            @Override
            public boolean onFail() {
                return false;
            }
        });
    }

    /**
     * 关闭识别服务
     */
    @Override
    public void cancel() {
        if (checkAvailable()) {
            asr.send("asr.cancel", null, null, 0, 0);
        }
    }

    /**
     * 提交已上传的音频
     */
    @Override
    public void stop() {
        if (checkAvailable()) {
            asr.send("asr.stop", null, null, 0, 0);
        }
    }


    private void _start(AsrCallback asrCallback) {
        if (!initAndCheckAvailable()) {
            return;
        }
        String json;
        json = new JSONObject(asrOptions).toString();

        asr.send("asr.start", json, null, 0, 0);
        // Each start replaces the callback, so results go to the most recent caller.
        mAsrCallback = asrCallback;
    }

    @Override
    public void destroy() {
        // After destroy the engine is null, so a later start rebuilds it through initAsr and
        // registers the listener again.
        if (asr != null) {
            asr.send("asr.cancel", null, null, 0, 0);
            asr.unregisterListener(onEventListener);
            asr = null;
        }
    }

    private boolean initAndCheckAvailable() {
        initAsr();
        return checkAvailable();
    }

    private boolean checkAvailable() {
        return asr != null;
    }
}
