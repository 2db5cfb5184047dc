/*
 * Speaks text with the platform TextToSpeech service set to Chinese. Creating the service is
 * asynchronous: initAsync wraps initTts in an Observable, and the service answers through onInit,
 * which sets the language and emits whether speaking is possible. speakWithParams subscribes when
 * no client exists, doing the work on the IO scheduler and handling the answer on the main thread.
 * There, speakIfSupported speaks or reports an error. doSpeak flushes any earlier utterance and
 * applies the call's speed, pitch, volume and id.
 */
package cc.dormerex.lib_audio.speak;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import permission.PermissionRequester;

import java.util.Locale;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import cc.dormerex.lib_audio.Audio;

public class TtsEngine implements SpeechEngine {
    public final Activity activity;
    public final PermissionRequester permissionHelper;
    public TextToSpeech tts;
    public final float speed = 1.0f;
    public final float pitch = 1.0f;
    public final float volume = 1.0f;
    public boolean initialized = false;

    public TtsEngine(Activity activity, PermissionRequester permissionHelper) {
        this.activity = activity;
        this.permissionHelper = permissionHelper;
        this.initAsync();
    }

    @Override
    public void speakWithParams(String text, SpeakParams params) {
        // Three cases: a ready engine speaks now; with no client, creation starts and speaking
        // follows; a client whose language check has not passed shows a toast and answers an error.
        if (isReady()) {
            doSpeak(text, params);
        } else if (tts==null) {
            this.initAsync() // 异步初始化tts服务，不阻塞主线程
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(hasTTS->speakIfSupported(text, params, (Boolean)hasTTS), e->((Throwable)e).printStackTrace());
        } else {
            Toast.makeText(activity, "暂不支持语音播报", Toast.LENGTH_SHORT).show();
            if (params.callback != null) params.callback.onError();
        }
    }
    
    @Override
    public void speak(String text) {
        speakWithParams(text, createParams(null, null, null, null, null));
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback) {
        // Resets the shared defaults first, so a null speed, pitch or volume becomes 1.0 and the
        // default utterance id is redrawn.
        SpeakParams.setDefaults(1.0f, 1.0f, 1.0f);
        return new SpeakParams(speed, pitch, volume, utteranceId, callback);
    }

    @Override
    public boolean isReady() {
        // A client alone is not enough: initialized turns true only after onInit has accepted the
        // language.
        return this.tts!=null && initialized;
    }

    @Override
    public void destroy() {
        // Nulling the client sends the next speakWithParams down the creation path.
        if (isReady()) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public final Observable initAsync() {
        // Observable.create is cold: initTts runs for each subscriber when it subscribes, not
        // here.
        return Observable.create(e -> initTts(e)); // 异步初始化tts服务，不阻塞主线程
    }

    /**
     * Each branch emits exactly one value and completes, so the subscriber gets a single answer.
     * True needs a successful service start and a language result other than missing data or not
     * supported, such as LANG_AVAILABLE.
     */
    public final void onInit(ObservableEmitter e, int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            int result = tts.setLanguage(Locale.CHINESE); //返回值判断TTS是否支持中文
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                initialized = true;
                tts.setPitch(1.0f); // 设置音调（1.0为正常）
                tts.setSpeechRate(1.0f); // 设置语速（1.0为正常）
                e.onNext(true);
                e.onComplete();
            } else {
                e.onNext(false);
                e.onComplete();
            }
        } else {
            e.onNext(false);
            e.onComplete();
        }
    }

    public final void initTts(ObservableEmitter e) {
        // Emits false at once unless Audio.isAgreed() holds and no client exists yet, so a
        // subscription made while a client is present gets false.
        if (Audio.isAgreed() && tts == null) {
            // The constructor returns before the service is up; the answer arrives later through
            // onInit.
            tts = new TextToSpeech(activity.getApplication(), status -> onInit(e, status)); // 异步初始化TTS
        } else {
            e.onNext(false);
            e.onComplete();
        }
    }

    public final void speakIfSupported(String text, SpeakParams params, Boolean supported) {
        if (supported) {
            doSpeak(text, params);
        } else {
            Toast.makeText(activity, "暂不支持语音播报", Toast.LENGTH_SHORT).show();
            if (params.callback != null) params.callback.onError();
        }
    }

    public final void doSpeak(String text, SpeakParams params) {
        if (tts!=null) {
            tts.stop(); // 停止之前未完成的语音播报
            // Each call replaces the previous listener, so only the latest call's callback
            // receives done, error and stop reports.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (params.callback != null) params.callback.onFinish();
                }

                @Override
                public void onError(String utteranceId) {
                    if (params.callback != null) params.callback.onError();
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // speakStop ends this utterance: its call answers too.
                    if (params.callback != null && utteranceId.equals(params.utteranceId)) params.callback.onFinish();
                }
            }); // 监听回调
            Bundle bundle = new Bundle();
            bundle.putSerializable(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, params.utteranceId); // 给本次播报任务指定 ID
            bundle.putSerializable(TextToSpeech.Engine.KEY_PARAM_VOLUME, params.volume); // 设置播报音量（0.0 - 1.0）
            tts.setSpeechRate(params.speed); // 设置语速（1.0为正常）
            tts.setPitch(params.pitch); // 设置音调（1.0为正常）
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, params.utteranceId); // QUEUE_FLUSH=清除并中断当前播报队列; QUEUE_ADD=将新语音添加到队列（按顺序播报）
        }
    }

    @Override
    public void stop() {
        if (isReady()) {
            tts.stop();// 停止之前未完成的语音播报
        }
    }
}
