/*
 * Dispatches overlay clicks by the id given at construction: playback controls become actions for
 * the Dart side, and the rest toggle overlay state held in LyricsOverlay.
 */
package lyrics.overlay;

import android.content.Context;
import android.view.View;

/** A click on a control of the overlay, chosen by its id; "root" is a tap on the window itself. */
public final class ControlClickListener implements View.OnClickListener {

    public final Context context;
    public final String id;

    public ControlClickListener(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        switch (id) {
            // These four ids are forwarded as the action name unchanged.
            case "previous", "playPause", "next", "favorite" -> LyricsOverlay.sendAction(id);
            case "settings" -> LyricsOverlay.setCompact(!LyricsOverlay.compact);
            // The lock toggle goes through changeSetting and not a direct write.
            case "lock" -> LyricsOverlay.changeSetting(() -> LyricsOverlay.locked = !LyricsOverlay.locked);
            case "close" -> {
                // The close action is sent before the window is removed, so the Dart side hears
                // about it even though the overlay goes away.
                LyricsOverlay.sendAction("close");
                LyricsOverlay.removeOverlay();
            }
            case "root" -> LyricsOverlay.setControlsVisible(!LyricsOverlay.controlsVisible);
            // Unknown ids do nothing.
            default -> {
            }
        }
    }
}
