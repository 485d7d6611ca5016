/*
 * Content observer that pushes the current media volume to the Dart side on every setting change
 * it sees.
 */
package observers

import android.database.ContentObserver
import android.os.Handler
import media.volume.MediaVolumeController

/** Sends the media volume to the Dart side when a system setting changes. */
class VolumeObserver(val controller: MediaVolumeController, handler: Handler, val kind: Int) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // selfChange is ignored, so every notification pushes the volume again.
        MediaVolumeController.pushVolume(controller)
    }
}
