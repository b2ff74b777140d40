/*
 * Reads the elevation-overlay theme attributes and display density from a Context once and stores
 * them in final fields.
 */
package elevation;

import android.content.Context;

import jp.co.talrovo.kn.lunaria.R;

import attrs.ThemeAttributes;

import colors.ThemeUtils;

public class ElevationOverlayConfig {
    /**
     * Math.round(0.02 * 255) is Math.round(5.1), which is 5.
     */
    public static final int DEFAULT_ELEVATION = (int) Math.round(0.02 * 255);
    public final int accentColor;
    public final boolean enabled;
    public final int overlayColor;
    public final float density;
    public final int surfaceColor;

    public ElevationOverlayConfig(Context context) {
        // Attributes missing from the theme fall back to false for the flag and 0 for each colour.
        boolean enabled = ThemeAttributes.getBoolean(context, R.attr.elevationOverlayEnabled, false);
        int overlayColor = ThemeUtils.getColor(context, R.attr.elevationOverlayColor, 0);
        int accentColor = ThemeUtils.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor = ThemeUtils.getColor(context, R.attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
