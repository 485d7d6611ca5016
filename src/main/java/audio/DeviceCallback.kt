/*
 * Turns audio device additions and removals into either a fresh audio_output route emission or a
 * new capability calculation. Both directions share one handler, so adding and removing a device
 * do the same work.
 */
package audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

/**
 * An audio device callback. Kind 2 sends the audio_output routes again; kind 0 works out the
 * capabilities of the second AudioRouteManager role again.
 */
class DeviceCallback(val kind: Int, val payload: Any?) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = onChange()

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = onChange()

    private fun onChange() {
        // The payload must be an AudioRouteManager, or a ClassCastException is thrown on the first
        // device change.
        val manager = payload as AudioRouteManager
        // Any kind other than 2, not only 0, takes the capability branch.
        when (kind) {
            2 -> AudioRouteManager.emitRoutes(manager)
            else -> manager.setRoute(RouteHolder.current(manager))
        }
    }
}
