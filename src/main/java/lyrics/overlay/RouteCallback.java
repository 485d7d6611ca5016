/*
 * Legacy MediaRouter callback that resends the audio_output route on selection, unselection and
 * change of any route.
 */
package lyrics.overlay;

import android.media.MediaRouter;

import audio.AudioRouteManager;

/** Sends the audio_output route again whenever a MediaRouter route changes. */
public final class RouteCallback extends MediaRouter.SimpleCallback {

    public final AudioRouteManager manager;

    public RouteCallback(AudioRouteManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
        // The route type and info are ignored; emitRoutes reads the current state itself.
        AudioRouteManager.emitRoutes(manager);
    }

    @Override
    public final void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
        AudioRouteManager.emitRoutes(manager);
    }

    @Override
    public final void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        AudioRouteManager.emitRoutes(manager);
    }
}
