/*
 * MediaRouter2 controller callback that resends the audio_output route whenever a routing
 * controller is updated.
 */
package lyrics.overlay;

import android.media.MediaRouter2;

import audio.AudioRouteManager;

/** Sends the audio_output route again whenever the selected MediaRouter2 routes change. */
public final class Router2ControllerCallback extends MediaRouter2.ControllerCallback {

    public final AudioRouteManager manager;

    public Router2ControllerCallback(AudioRouteManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onControllerUpdated(MediaRouter2.RoutingController controller) {
        // The controller argument is not read.
        AudioRouteManager.emitRoutes(manager);
    }
}
