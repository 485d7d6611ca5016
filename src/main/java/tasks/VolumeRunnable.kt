/*
 * Runnable that hands a stored result code and data to the controller's listener when run.
 */
package tasks

import media.volume.MediaVolumeController
import media.volume.ResultListener

/** Delivers a result code and its data to the controller's listener. */
class VolumeRunnable(val code: Int, val kind: Int, val controller: MediaVolumeController, val data: Any?) : Runnable {
    /**
     * audioManager must implement ResultListener, or run throws ClassCastException.
     */
    override fun run() {
        (controller.audioManager as ResultListener).onResult(code, data)
    }
}
