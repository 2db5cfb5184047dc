/*
 * Holds process-wide audio setup and bundles a speech helper and a recognition helper for each
 * activity. init stores the Application and Config in static fields; the Baidu-backed engines
 * check getApplication for null and skip setting themselves up until init has run. Each Audio
 * instance builds a Speak and an Asr for one activity, and release calls destroyAll on both.
 */
package cc.dormerex.lib_audio;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.speak.Speak;

public class Audio {

    private static Application mApplication;
    private static Config mConfig;

    /**
     * SpeechBaidu later reads this Config as getInstance().baiduConfig, so when Baidu speech is
     * used it must be non-null and carry Options.
     */
    public static void init(Application application, Config audioConfig) {
        mApplication = application;
        mConfig = audioConfig;
    }

    /**
     * App calls init only once the user agreed to the privacy policy.
     */
    public static boolean isAgreed() {
        // True once init has stored a non-null Application; calling init with a null Application
        // leaves it false.
        return mApplication != null;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static Config getInstance() {
        return mConfig;
    }


    public Speak speak;
    public Asr asr;

    public Audio(AppCompatActivity activity) {
        speak = new Speak(activity);
        asr = new Asr(activity);
    }

    public void release() {
        speak.destroyAll();
        asr.destroyAll();
    }


    public static class Config {
        public Options baiduConfig;

        public Config(Builder builder) {
            baiduConfig = builder.baiduConfig;
        }

        /**
         * Builder
         */
        public static class Builder {
            public Options baiduConfig;


            public Builder options(Options baiduConfig) {
                this.baiduConfig = baiduConfig;
                return this;
            }

            /**
             * Returns the builder itself; pass it to the Config constructor to get the
             * config.
             */
            public Builder build() {
                return this;
            }
        }
    }

    public static class Options {
        public String appId = "";
        public String appKey = "";
        public String appSecret = "";

    }

}
