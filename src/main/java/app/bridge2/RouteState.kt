/*
 * Registers the MediaRouter2 callbacks that resend audio_output routes as soon as an instance is
 * made. Both callbacks forward to the same AudioRouteManager, so route list changes and changes to
 * the selected routes lead to the same emission.
 */
package app.bridge2

import android.media.MediaRoute2Info
import android.media.MediaRouter2
import android.media.RouteDiscoveryPreference
import audio.AudioRouteManager
import lyrics.overlay.Router2ControllerCallback
import lyrics.overlay.Router2RouteCallback

/** The MediaRouter2 callbacks of the audio_output events (API 30+), registered on creation. */
class RouteState(manager: AudioRouteManager) {
    /**
     * Kept as Any and cast back where it is used.
     */
    val router: Any = MediaRouter2.getInstance(manager.context)
    val routeCallback: Any = Router2RouteCallback(manager)
    val controllerCallback: Any = Router2ControllerCallback(manager)

    init {
        // Both callbacks run on the main thread. The route callback asks only for live-audio
        // routes, and the false argument turns active scanning off.
        val executor = manager.context.mainExecutor
        (router as MediaRouter2).registerRouteCallback(
            executor,
            routeCallback as Router2RouteCallback,
            RouteDiscoveryPreference.Builder(listOf(MediaRoute2Info.FEATURE_LIVE_AUDIO), false).build()
        )
        router.registerControllerCallback(executor, controllerCallback as Router2ControllerCallback)
    }
}
