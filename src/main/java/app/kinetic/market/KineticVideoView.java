/*
 * Adds nothing to VideoView beyond a constructor that takes only a Context.
 */
package app.kinetic.market;

import android.content.Context;
import android.widget.VideoView;

// The video view the engine plays a movie in.
public class KineticVideoView extends VideoView {

    public KineticVideoView(Context context) {
        super(context);
    }
}
