/*
 * Each @Implementation replaces ShadowActivity's version of a managed-dialog method and calls the
 * real Activity method through the Framework reflector, so Android's own bookkeeping creates,
 * shows, dismisses and removes the dialogs. All four methods go the same way, so a dialog shown by
 * the framework is also dismissed and removed by it rather than by the shadow.
 */
package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog calls only onCreateDialog(int), never the
 * onCreateDialog(int, Bundle) that Android calls and JniActivity overrides: this shadow lets the
 * framework's own managed-dialog code run instead. Use with @Config(shadows = RealManagedDialogs.class).
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(Framework.class, activity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
