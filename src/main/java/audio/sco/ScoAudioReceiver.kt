/*
 * Receives SCO audio state broadcasts and keeps scoConnected in step: a connected state sets it
 * and a disconnected state clears it. The filter holds that one action, and onReceive runs only
 * once the receiver is registered with it. scoConnected stays false until the first broadcast
 * arrives.
 */
package audio.sco

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import audio.DeviceCallback
import listeners.Callback
import java.util.HashSet

class ScoAudioReceiver(context: Context) : BroadcastReceiver() {

    val audioManager: AudioManager
    val callbacks = HashSet<Callback>()
    val context: Context
    val filter = IntentFilter()
    val pendingCallbacks = HashSet<Callback>()
    var listener: DeviceCallback? = null
    var scoConnected = false

    init {
        this.context = context
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        this.filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    override fun onReceive(intentContext: Context, intent: Intent) {
        // A missing extra reads as -1, and that value, like every other state, leaves scoConnected
        // unchanged.
        val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
        when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                scoConnected = true
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                scoConnected = false
            }
        }
    }
}
