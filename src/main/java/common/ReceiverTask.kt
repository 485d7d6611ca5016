/*
 * Broadcast receiver that recalculates the output capabilities on every broadcast it gets and
 * hands them to the manager.
 */
package common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import audio.AudioRouteManager
import audio.RouteHolder

/** Kind 1: an HDMI audio plug receiver that works out the output capabilities again. */
class ReceiverTask(val kind: Int, val manager: AudioRouteManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Neither the intent nor its extras are read, so any broadcast this receiver is registered
        // for causes a full recalculation.
        manager.setRoute(RouteHolder.current(manager))
    }
}
