/*
 * Tints surface-colored backgrounds with an overlay whose strength grows with elevation, using
 * three theme values and the display density read once at construction. applyOverlay is the entry
 * point. It passes a color on only when the feature is enabled and the color matches the surface
 * color with alpha ignored. compositeOverlay then blends the overlay over an opaque copy of the
 * background, at the strength calculateOverlayAlpha derives, and puts the original alpha back.
 */
package elevation;

import theme.ThemeAttributes;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.R;

import graphics.ColorAlpha;

public class ElevationOverlayProvider {

    public final boolean enabled;

    public final int overlayColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayProvider(Context context) {
        this.enabled =
                ThemeAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = themecolor.ThemeColors.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = themecolor.ThemeColors.resolveColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Elevation is converted from pixels to dp before the logarithmic curve is applied. For
     * example, 8 px at density 2 gives 4 dp, and log1p(4) ≈ 1.609, so (4.5 × 1.609 + 2) / 100 ≈
     * 0.092. A density or elevation of zero or less gives 0, meaning no overlay, and the result is
     * capped at 1.
     */
    public float calculateOverlayAlpha(float elevation) {
        if (density <= 0 || elevation <= 0) {
            return 0;
        }
        float elevationDp = elevation / density;
        float alphaValue = (4.5f * (float) Math.log1p(elevationDp) + 2f) / 100f;
        return Math.min(alphaValue, 1.0f);
    }

    public int compositeOverlay(int backgroundColor, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);

        // The blend runs on an opaque copy so the overlay strength does not depend on the
        // background's transparency. The background's own alpha is put back on the result
        // afterwards.
        int solidBackgroundColor = ColorAlpha.setAlpha(backgroundColor, 255);
        int compositeColor = themecolor.ThemeColors.layer(solidBackgroundColor, overlayColor, overlayAlphaFraction);

        return ColorAlpha.setAlpha(compositeColor, backgroundAlpha);
    }

    public int applyOverlay(int originalBackgroundColor, float elevation) {
        if (enabled && isSurfaceColor(originalBackgroundColor)) {
            return compositeOverlay(originalBackgroundColor, elevation);
        } else {
            return originalBackgroundColor;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final boolean isSurfaceColor(int color) {
        // Only the RGB channels of the input take part, so a translucent variant of the surface
        // color still counts as surface. surfaceColor itself is compared exactly as the theme
        // resolved it.
        int surfaceColorNoAlpha = ColorAlpha.setAlpha(color, 255);
        return surfaceColorNoAlpha == surfaceColor;
    }
}
