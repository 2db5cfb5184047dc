/*
 * Maps the page's impact style and notification type names to the waveform enums and hands them to
 * VibratorHelper, or vibrates for a plain duration; an unknown name gets an error instead of a
 * vibration.
 */
package cc.dormerex.lib_app.haptics;

import androidx.annotation.Keep;
import cc.dormerex.lib_app.haptics.arguments.HapticsImpactType;
import cc.dormerex.lib_app.haptics.arguments.HapticsNotificationType;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import vibration.VibratorHelper;

/**
 * Plays the page's vibrations through VibratorHelper, which App.initServices sets up.
 */
@CapacitorPlugin(name = "Haptics")
@Keep
public class HapticsCapPlugin extends Plugin {

    @Keep
    @PluginMethod
    public void impact(PluginCall call) {
        // A missing style means HEAVY; names are matched case-sensitively, so "heavy" is refused.
        HapticsImpactType type = valueOf(HapticsImpactType.class, call.getString("style", "HEAVY"));
        if (type == null) {
            call.sendError("不支持的振动类型");
            return;
        }
        VibratorHelper.getInstance().vibrateWaveform(type);
        call.success();
    }

    @Keep
    @PluginMethod
    public void notification(PluginCall call) {
        // The same rule holds here: a missing type means SUCCESS.
        HapticsNotificationType type = valueOf(HapticsNotificationType.class, call.getString("type", "SUCCESS"));
        if (type == null) {
            call.sendError("不支持的振动类型");
            return;
        }
        VibratorHelper.getInstance().vibrateWaveform(type);
        call.success();
    }

    @Keep
    @PluginMethod
    public void vibrate(PluginCall call) {
        // A missing duration means 300, passed as it is to VibratorHelper.
        VibratorHelper.getInstance().vibrate(call.getInteger("duration", 300));
        call.success();
    }

    // Null for a name the enum does not hold.
    private static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
        // Compares against each constant instead of using Enum.valueOf, which would throw for an
        // unknown name.
        for (T value : type.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
