/*
 * Speaks Chinese text with the platform TextToSpeech engine and reports completion or failure to
 * the options' callback. The engine is created inside a cold Observable, so nothing is built until
 * speak subscribes. The first speak creates the engine on the io scheduler and speaks on the main
 * thread once initialization reports the language is usable. Later calls speak directly while
 * checkAvailable holds, and destroy shuts the engine down so the next speak creates a new one.
 */
package cc.dormerex.lib_audio.speak;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;

public class SpeechTextToSpeech implements SpeechInstance {
    public static final String TAG = "SpeechTextToSpeech";
    private final float DEFAULT_RATE = 1;
    private final float DEFAULT_PITCH = 1;
    private final float DEFAULT_VOLUME = 1;
    private final PermissionLauncher permissionLauncher;
    private boolean isInitSuccess = false;
    private TextToSpeech textToSpeech;

    /**
     * initTextToSpeech only returns an unsubscribed Observable here, so construction alone does
     * not create the engine.
     */
    public SpeechTextToSpeech(PermissionLauncher permissionLauncher) {
        this.permissionLauncher = permissionLauncher;
        initTextToSpeech();
    }

    @Override
    public SpeakOptions getSpeakOptions(Float rate, Float pitch, Float volume, String callbackID, SpeakResultCallback speakResultCallback) {
        // Sets defaults of 1 just before building, so null arguments get 1 for rate, pitch and
        // volume.
        SpeakOptions.setDefault(DEFAULT_RATE, DEFAULT_PITCH, DEFAULT_VOLUME);
        return new SpeakOptions(rate, pitch, volume, callbackID, speakResultCallback);
    }

    @Override
    public void speak(String text) {
        speak(text, getSpeakOptions(null, null, null, null, null));
    }

    @Override
    public void speak(String text, SpeakOptions options) {
        if (checkAvailable()) {
            speakByTextToSpeech(text, options);
        } else {
            // With no engine, it initializes and speaks once ready; with an engine whose
            // initialization has not succeeded, it shows the toast at once.
            if (textToSpeech == null) {
                initTextToSpeech().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ready -> {
                            if (ready) {
                                speakByTextToSpeech(text, options);
                            } else {
                                Toast.makeText(getActivity(), "暂不支持语音播报", Toast.LENGTH_SHORT).show();
                            }
                        }, Throwable::printStackTrace);
            } else {
                Toast.makeText(getActivity(), "暂不支持语音播报", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            textToSpeech.stop();
        }
    }

    @Override
    public void destroy() {
        if (checkAvailable()) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    @Override
    public boolean checkAvailable() {
        // The engine object exists as soon as TextToSpeech is constructed, but it is usable only
        // after the init listener has set isInitSuccess.
        return textToSpeech != null && isInitSuccess;
    }

    private void speakByTextToSpeech(String text, SpeakOptions options) {
        if (textToSpeech != null) {
            // Stops current speech and replaces the listener, so progress events go to the latest
            // options' callback.
            textToSpeech.stop();
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String s) {
                    if (options.speakResultCallback != null) {
                        options.speakResultCallback.onDone();
                    }
                }

                @Override
                public void onError(String s) {
                    if (options.speakResultCallback != null) {
                        options.speakResultCallback.onError();
                    }
                }
            });

            Bundle bundle = new Bundle();
            // The utterance ID, here callbackID, ties the engine's progress events to this
            // request; volume is a float where 1 means full volume.
            bundle.putSerializable(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, options.callbackID);
            bundle.putSerializable(TextToSpeech.Engine.KEY_PARAM_VOLUME, options.volume);
            textToSpeech.setSpeechRate(options.rate);
            textToSpeech.setPitch(options.pitch);
            // QUEUE_FLUSH drops anything still queued, so only this text is spoken.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, options.callbackID);
        }
    }

    private Observable<Boolean> initTextToSpeech() {

        return Observable.create(emitter -> {
            // Emits false when Audio.init has not run or an engine already exists, so an existing
            // engine is never replaced.
            if (Audio.getApplication() == null || textToSpeech != null) {
                emitter.onNext(false);
                emitter.onComplete();
                return;
            }

            textToSpeech = new TextToSpeech(Audio.getApplication(), status -> {
                if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                    //设置朗读语言
                    int supported = textToSpeech.setLanguage(Locale.CHINESE);
                    // Any result other than missing data or not supported counts as usable;
                    // otherwise the listener returns without emitting, and isInitSuccess stays
                    // false.
                    if ((supported != TextToSpeech.LANG_MISSING_DATA) && (supported != TextToSpeech.LANG_NOT_SUPPORTED)) {
                        isInitSuccess = true;
                        textToSpeech.setPitch(1.0f);   //设置音调
                        textToSpeech.setSpeechRate(1.0f);      //设置语速
                        emitter.onNext(true);
                        emitter.onComplete();
                        return;
                    }
                    return;
                }
                emitter.onNext(false);
                emitter.onComplete();
            });
        });

    }

    /**
     * Toasts use the activity held by the permission launcher.
     */
    private AppCompatActivity getActivity() {
        return permissionLauncher.getActivity();
    }

}
