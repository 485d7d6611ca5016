/*
 * MediaRouter2 route callback that resends the audio_output route whenever the route list is
 * updated.
 */
package lyrics.overlay;

import android.media.MediaRoute2Info;
import android.media.MediaRouter2;

import audio.AudioRouteManager;

import java.util.List;

/** Sends the audio_output route again whenever the MediaRouter2 routes change. */
public final class Router2RouteCallback extends MediaRouter2.RouteCallback {

    public final AudioRouteManager manager;

    public Router2RouteCallback(AudioRouteManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onRoutesUpdated(List<MediaRoute2Info> routes) {
        // The new route list is ignored; emitRoutes works out the route itself.
        AudioRouteManager.emitRoutes(manager);
    }
}
