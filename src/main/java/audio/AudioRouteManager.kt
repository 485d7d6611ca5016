/*
 * Tracks which output audio plays through and reports it as a map of name, kind and an
 * availability flag. The two constructors fill the same fields with different objects: the first
 * takes audio and media-router services from an activity and serves a command channel and an event
 * channel, while the second keeps an application context, a Handler, a device callback, an HDMI
 * receiver and an optional settings observer. In the second setup, register must run before
 * setRoute, because setRoute ignores every route until registered is true. unregisterCallbacks
 * clears the observer and the stored route and resets that flag. emitRoutes sends getRouteInfo's
 * result through settingsObserver only when reading it succeeds.
 */
package audio

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRoute2Info
import android.media.MediaRouter
import android.media.MediaRouter2
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.bridge.ChannelHandler
import app.bridge2.ProxyHolder
import app.bridge2.RouteState
import com.mesting.music.MainActivity
import common.ReceiverTask
import lyrics.overlay.RouteCallback
import lyrics.overlay.Router2ControllerCallback
import lyrics.overlay.Router2RouteCallback
import media.OutputAttributes
import messaging.CommandChannel
import platform.EventChannel
import platform.StreamSink

class AudioRouteManager {
    /**
     * Set by register and cleared by unregisterCallbacks; setRoute does nothing while it is false,
     * and callbacks are only removed while it is true.
     */
    var registered: Boolean = false
    /**
     * Holds the last route that register found or setRoute accepted, so an equal route is skipped;
     * unregisterCallbacks reads it as a RouteState to drop its MediaRouter2 callbacks.
     */
    var currentRoute: Any? = null
    val context: Context
    /**
     * Typed Any because the first constructor stores an AudioManager here and the second stores
     * the ChannelHandler listener, whose payload setRoute reads as an AudioSession.
     */
    val audioManager: Any?
    var deviceCallback: Any?
    var routeCallback: Any?
    val mediaRouter: Any
    /**
     * A CommandChannel in the first setup; in the second it is the DeviceCallback that register
     * passes to the audio manager.
     */
    val methodChannel: Any
    /**
     * In the second setup this is the ReceiverTask that register uses for HDMI plug broadcasts.
     */
    val eventChannel: Any
    /**
     * Stays null unless the manufacturer check yields a settings URI; emitRoutes also reads it as
     * a StreamSink.
     */
    var settingsObserver: Any? = null

    constructor(activity: MainActivity, messenger: ProxyHolder) {
        context = activity
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaRouter = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        methodChannel = CommandChannel(messenger, "com.mesting.music/audio_output")
        eventChannel = EventChannel(messenger, "com.mesting.music/audio_output_events")
        routeCallback = RouteCallback(this)
        deviceCallback = DeviceCallback(2, this)
        methodChannel.setHandler(ChannelHandler(25, this))
        eventChannel.setStreamHandler(ProxyHolder(9, this))
    }

    /**
     * Keeps the application context rather than the caller's context, so the manager does not
     * depend on the caller's lifetime.
     */
    constructor(context: Context, listener: ChannelHandler?, attributes: OutputAttributes?, device: AudioDeviceInfo?) {
        this.context = context.applicationContext
        audioManager = listener
        deviceCallback = attributes
        routeCallback = device
        // Falls back to the main looper when the calling thread has none, so the Handler can
        // always be built and device callbacks have a thread to run on.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        mediaRouter = Handler(looper, null)
        methodChannel = DeviceCallback(0, this)
        eventChannel = ReceiverTask(1, this)
        val manufacturer = Build.MANUFACTURER
        // Only these manufacturers expose the surround sound setting
        val uri = if (manufacturer != "Amazon" && manufacturer != "Xiaomi") {
            null
        } else {
            // The URI comes from Settings.Global; for every other manufacturer it is null and no
            // observer is created.
            Settings.Global.getUriFor("external_surround_sound_enabled")
        }
        // The observer gets the same handler that register later passes with the device callback.
        settingsObserver = if (uri != null) SettingsObserver(this, mediaRouter, this.context.contentResolver, uri) else null
    }

    /**
     * Starts the second role: registers the device callback, the HDMI plug receiver and the
     * surround setting observer, then works out the first capabilities, which setRoute compares
     * against from now on.
     */
    fun register(): RouteHolder {
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .registerAudioDeviceCallback(methodChannel as DeviceCallback, mediaRouter as Handler)
        val filter = IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // this broadcast.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(eventChannel as ReceiverTask, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(eventChannel as ReceiverTask, filter)
        }
        (settingsObserver as SettingsObserver?)?.let { it.resolver.registerContentObserver(it.uri, false, it) }
        // currentRoute is stored before registered becomes true, so the first setRoute call
        // already has a route to compare against.
        val route = RouteHolder.current(this)
        currentRoute = route
        registered = true
        return route
    }

    /**
     * Skips calls made before register and routes equal to the current one. Otherwise it refreshes
     * the listener's session, and only when that session already has capabilities that differ from
     * the new route does it store the route there and send RouteMessage(3) with id -1 to the
     * session's listeners. Null capabilities leave the session unchanged.
     */
    fun setRoute(route: RouteHolder) {
        if (!registered || route == currentRoute as RouteHolder?) return

        currentRoute = route
        val session = (audioManager as ChannelHandler).payload as AudioSession
        session.refresh()

        val capabilities = session.capabilities
        if (capabilities != null && route != capabilities) {
            session.capabilities = route
            session.listeners?.sendEvent(-1, RouteMessage(3))
        }
    }

    /**
     * From API 30 the first route selected by MediaRouter2's system controller decides the answer:
     * any type other than the six headset, headphone, Bluetooth, USB and hearing-aid types counts
     * as a speaker. For example, a TYPE_BLUETOOTH_A2DP route gives "headphones". Below API 30, or
     * when nothing is selected, the legacy MediaRouter and AudioManager are used instead.
     */
    fun getRouteInfo(): Map<String, Any> {
        val audioManager = this.audioManager as AudioManager
        if (Build.VERSION.SDK_INT >= 30) {
            // This path needs context to be an Activity, as the first constructor stores.
            val routes = MediaRouter2.getInstance(context as Activity).systemController.selectedRoutes
            val route = if (routes.isEmpty()) null else routes[0]
            if (route != null) {
                val t = route.type
                val isSpeaker = (t != MediaRoute2Info.TYPE_WIRED_HEADSET && t != MediaRoute2Info.TYPE_WIRED_HEADPHONES &&
                    t != MediaRoute2Info.TYPE_BLUETOOTH_A2DP && t != MediaRoute2Info.TYPE_BLE_HEADSET &&
                    t != MediaRoute2Info.TYPE_USB_HEADSET && t != MediaRoute2Info.TYPE_HEARING_AID)

                return mapOf(
                    "name" to route.name.toString(),
                    "kind" to if (isSpeaker) "speaker" else "headphones",
                    "available" to true,
                )
            }
        }

        val selected = (mediaRouter as MediaRouter).getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // A wired device is looked for only while isWiredHeadsetOn is true, and it must be wired
        // headphones, a wired headset or a USB headset.
        val wired = if (!audioManager.isWiredHeadsetOn) null else outputs.find { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }

        // A Bluetooth selected route or a found wired device gives "headphones". Everything else
        // gives "speaker", including the case where isWiredHeadsetOn is true but no matching
        // output exists.
        val kind =
            if (selected.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH || wired != null) {
                "headphones"
            } else {
                "speaker"
            }
        // The name comes from the wired device's product name, then the selected route's name,
        // skipping blank values, and finally a fixed default label.
        val name = wired?.productName?.toString()?.takeUnless { it.isBlank() }
            ?: selected.name?.toString()?.takeUnless { it.isBlank() }
            ?: "本机扬声器"

        // On both paths "available" is always true.
        return mapOf(
            "name" to name,
            "kind" to kind,
            "available" to true,
        )
    }

    /**
     * Drops settingsObserver on every call, even when never registered, so emitRoutes has no sink
     * afterwards and a later register has no observer to attach.
     */
    fun unregisterCallbacks() {
        settingsObserver = null

        if (registered) {
            (mediaRouter as MediaRouter).removeCallback(routeCallback as RouteCallback)
            (audioManager as AudioManager).unregisterAudioDeviceCallback(deviceCallback as DeviceCallback)
            // MediaRouter2 callbacks are removed only when a current route exists.
            val route = currentRoute as RouteState?
            if (route != null) {
                (route.router as MediaRouter2).unregisterRouteCallback(route.routeCallback as Router2RouteCallback)
                (route.router as MediaRouter2).unregisterControllerCallback(route.controllerCallback as Router2ControllerCallback)
            }
        }

        currentRoute = null
        registered = false
    }

    companion object {
        @JvmStatic
        fun emitRoutes(manager: AudioRouteManager) {
            val result = runCatching { manager.getRouteInfo() }
            if (result.isSuccess) {
                val message = result.getOrThrow()
                (manager.settingsObserver as StreamSink?)?.send(message)
            }
        }
    }
}
