// Stand-in for the Upswing SDK's theme colour keys (one.upswing.sdk): which colour of a theme a stored value is,
// and the preference key it is stored under.
package one.upswing.sdk.util;

import java.util.Locale;

import one.upswing.sdk.partner.UpswingTheme;

public enum ThemeColorType {
    PRIMARY,
    ON_PRIMARY,
    BACKGROUND,
    LABEL_TEXT_COLOR;

    /** The key of one theme colour, e.g. "upswing_theme_dark_primary". */
    public static String key(String prefix, UpswingTheme theme, ThemeColorType type) {
        return prefix + "_" + theme.name().toLowerCase(Locale.ROOT) + "_" + type.name().toLowerCase(Locale.ROOT);
    }
}
