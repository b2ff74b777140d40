/*
 * Resolves the attribute through references and accepts any colour int type from
 * TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT; a colour given any other way, such as a colour
 * state list, yields the default.
 */
package colors;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colour theme attributes, with a default when the theme does not give one.
 */
public class ThemeUtils {
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultColor;
    }
}
