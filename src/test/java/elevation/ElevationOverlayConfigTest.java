/*
 * Builds an ElevationOverlayConfig from the application wrapped in R.style.AppTheme and checks
 * what it read from that theme: the flag, three colors, and a density of 1.0, which is
 * Robolectric's default mdpi screen.
 */
package elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.talrovo.kn.lunaria.R;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayConfigTest {
    @Test
    public void readsTheThemesValues() {
        ElevationOverlayConfig config = new ElevationOverlayConfig(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        assertTrue(config.enabled);
        assertEquals(0xFF202020, config.overlayColor);
        assertEquals(0xFF3F51B5, config.accentColor);
        assertEquals(0xFFFFFFFF, config.surfaceColor);
        assertEquals(1.0f, config.density, 0f);
    }
}
