/*
 * Adds nothing to FrameLayout beyond a constructor that takes only a Context.
 */
package app.kinetic.market;

import android.content.Context;
import android.widget.FrameLayout;

// The view group that holds an ad or a video above the engine's view.
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }
}
