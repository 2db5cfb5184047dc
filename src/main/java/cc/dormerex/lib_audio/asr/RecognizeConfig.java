/*
 * Holds the settings for one recognition run, with static defaults shared by every instance. The
 * constructor copies each non-null argument and fills each null one from the current default.
 * applyDefaults replaces defaults only for configs built afterwards, and instances already built
 * keep their values. describe joins the values into one dash-separated key.
 */
package cc.dormerex.lib_audio.asr;

import androidx.annotation.Nullable;

public class RecognizeConfig{
    public static String defaultFormat = "plain";
    public static String defaultLanguage = "zh_cn";
    public static String defaultAccent = "mandarin";
    public static int defaultStartSilence = 1000;
    public static int defaultEndSilence = 1000;
    public static int defaultPunctuation = 1;
    public static int defaultMaxDuration = 60_000;
    public static int defaultNormalize = 1;
    public String format;
    public String language;
    public String accent;
    public int startSilence;
    public int endSilence;
    public int punctuation;
    public int maxDuration;
    public int normalize;

    /**
     * A null argument keeps that default as it is, so a caller can change one setting: passing
     * only endSilence 1500 leaves the other seven untouched.
     */
    public static void applyDefaults(@Nullable String format, @Nullable String language, @Nullable String accent, @Nullable Integer startSilence, @Nullable Integer endSilence, @Nullable Integer punctuation, @Nullable Integer maxDuration, @Nullable Integer normalize) {
        if (format!=null) defaultFormat = format;
        if (language!=null) defaultLanguage = language;
        if (accent!=null) defaultAccent = accent;
        if (startSilence!=null) defaultStartSilence = startSilence;
        if (endSilence!=null) defaultEndSilence = endSilence;
        if (punctuation!=null) defaultPunctuation = punctuation;
        if (maxDuration!=null) defaultMaxDuration = maxDuration;
        if (normalize!=null) defaultNormalize = normalize;
    }

    /**
     * The order differs from the fields: punctuation comes before the two silences, and
     * maxDuration is last. With the initial defaults this gives
     * "plain-zh_cn-mandarin-1-1000-1000-1-60000".
     */
    public String describe() {
        return String.format("%s-%s-%s-%s-%s-%s-%s-%s", format, language, accent, punctuation, startSilence, endSilence, normalize, maxDuration);
    }

    public RecognizeConfig() {
        // All arguments are null, so every field takes the defaults current at construction time.
        this(null, null, null, null, null, null, null, null);
    }

    public RecognizeConfig(@Nullable String format, @Nullable String language, @Nullable String accent, @Nullable Integer startSilence, @Nullable Integer endSilence, @Nullable Integer punctuation, @Nullable Integer maxDuration, @Nullable Integer normalize) {
        this.format = format==null ? defaultFormat : format;
        this.language = language==null ? defaultLanguage : language;
        this.accent = accent==null ? defaultAccent : accent;
        this.startSilence = startSilence==null ? defaultStartSilence : startSilence;
        this.endSilence = endSilence==null ? defaultEndSilence : endSilence;
        this.punctuation = punctuation==null ? defaultPunctuation : punctuation;
        this.maxDuration = maxDuration==null ? defaultMaxDuration : maxDuration;
        this.normalize = normalize==null ? defaultNormalize : normalize;
    }
}
