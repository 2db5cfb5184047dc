package cc.dormerex.lib_audio;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.speak.Speak;

public class Audio {

    private static Application mApplication;
    private static AudioConfig mConfig;

    /**
     * Call this before building any engine. Engines do no setup while the Application is null, and
     * they retry setup on their next use.
     */
    public static void init(Application application, AudioConfig audioConfig) {
        mApplication = application;
        mConfig = audioConfig;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static AudioConfig getConfig() {
        return mConfig;
    }


    public Speak speak;
    public Asr asr;

    /**
     * Each engine reads the static Application and config set by init.
     */
    public Audio(AppCompatActivity activity) {
        speak = new Speak(activity);
        asr = new Asr(activity);
    }

    public void destroy() {
        speak.destroy();
        asr.destroy();
    }


    public static class AudioConfig {
        public SpeechBaiduConfig speechBaidu;

        public AudioConfig(Builder builder) {
            speechBaidu = builder.speechBaidu;
        }

        /**
         * Builder
         */
        public static class Builder {
            public SpeechBaiduConfig speechBaidu;


            public Builder setSpeechBaidu(SpeechBaiduConfig speechBaidu) {
                this.speechBaidu = speechBaidu;
                return this;
            }

            /**
             * Returns the builder itself; pass it to the AudioConfig constructor to get the
             * config.
             */
            public Builder build() {
                return this;
            }
        }
    }

    public static class SpeechBaiduConfig {
        public String id = "";
        public String key = "";
        public String secret = "";

    }

}
