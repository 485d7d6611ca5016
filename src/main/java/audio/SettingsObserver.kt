/*
 * Reacts to a change in the watched setting by working out the capabilities again and handing them
 * to the manager, on the thread of the given handler.
 */
package audio

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

/** Watches the surround sound setting; a change works out the output capabilities again. */
class SettingsObserver(
    val manager: AudioRouteManager,
    handler: Handler,
    val resolver: ContentResolver,
    val uri: Uri,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // selfChange is ignored, so every change notification triggers a full recalculation.
        manager.setRoute(RouteHolder.current(manager))
    }
}
