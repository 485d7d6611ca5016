/*
 * Works out what the current output can play, either from the routed device or from all system
 * outputs, and returns it as an immutable snapshot. It adds the surround encodings when the
 * manager watches the surround setting and that setting is on.
 */
package audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.provider.Settings

/** What the current audio output can play: its encodings and its largest channel count. */
data class RouteHolder(val encodings: List<Int>, val maxChannelCount: Int) {
    companion object {
        /** For the routed device when one is given, else for the system's current outputs. */
        @JvmStatic
        fun current(manager: AudioRouteManager): RouteHolder {
            val context = manager.context
            // A non-null value that is not an AudioDeviceInfo throws ClassCastException here.
            val device = manager.routeCallback as AudioDeviceInfo?
            val devices = if (device != null) arrayOf(device) else
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // A sorted set that starts with 16-bit PCM, so PCM is always listed, duplicates
            // collapse and the list comes out in ascending order.
            val encodings = sortedSetOf(AudioFormat.ENCODING_PCM_16BIT)
            // Starts at stereo, so the result is never below 2 even if a device reports fewer or
            // none.
            var channels = 2
            for (d in devices) {
                d.encodings.forEach { encodings.add(it) }
                // A device with no channel counts leaves the value as it is. Devices reporting [2]
                // and [2, 6] give 6.
                d.channelCounts.maxOrNull()?.let { channels = maxOf(channels, it) }
            }
            // The surround setting of Amazon and Xiaomi devices adds the surround encodings.
            if (manager.settingsObserver != null &&
                Settings.Global.getInt(context.contentResolver, "external_surround_sound_enabled", 0) == 1
            ) {
                // Reached only while a settings observer exists and the setting reads 1; a missing
                // setting reads as 0. The channel count is then raised to at least 8.
                encodings.add(AudioFormat.ENCODING_AC3)
                encodings.add(AudioFormat.ENCODING_E_AC3)
                channels = maxOf(channels, 8)
            }
            return RouteHolder(encodings.toList(), channels)
        }
    }
}
