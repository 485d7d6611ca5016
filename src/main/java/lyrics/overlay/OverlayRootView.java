/*
 * Vertical LinearLayout used as the overlay window's root.
 */
package lyrics.overlay;

import android.content.Context;
import android.widget.LinearLayout;

/** The root of the floating lyrics window: its parts stacked top to bottom. */
public final class OverlayRootView extends LinearLayout {

    public OverlayRootView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
