/*
 * Routes calls from seven callback interfaces through one class, where the Int kind picks the
 * branch each method runs and payload holds the object that branch casts and uses. The branches
 * feed result sinks and view state, buffer timed events, render or skip frames, register instances
 * for channel messages, and serve method calls for audio output, haptics, login, a lyrics overlay
 * and media volume. They also match views by class and report failed new-instance replies. A kind
 * paired with the wrong payload type fails with ClassCastException at the cast. Kinds with no
 * listed case fall to each method's else branch, and that branch differs from method to method.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaRouter2
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.WebStorage
import audio.AudioRouteManager
import callback.Callback
import channel.CallHandler
import channel.MessageHandler
import channel.ResultHandler
import channels.ByteCodec
import display.ContextHolder
import haptics.HapticHolder
import load.ErrorInfo
import lyrics.overlay.LoginState
import lyrics.overlay.LyricsOverlay
import media.EventHandler
import messaging.ResultHandlerCall
import pigeon.CallResult
import pigeon.FlutterPigeon
import window.ScrollState
import window.ViewHolder
import player.ListenerData
import player.ReplyData
import player.ReplyDataPacket
import player.ReplyInfo
import player.ResultSink
import render.FrameRenderer
import source.LoadTask
import stats.Builder
import stats.ViewState
import text.TextGroup
import timed.TimedEvent
import timed.TimedEventSink
import timed.TimedPayload
import util.FrameInfo
import util.Listener
import util.Observer
import view.ViewMatcher
import media.volume.MediaVolumeController
import java.io.IOException
import kotlin.math.roundToInt

/** Routes each callback to the handler selected by [kind]. */
class ChannelHandler(val kind: Int, val payload: Any?) :
    MessageHandler,
    ResultHandler,
    Listener,
    Callback,
    Observer,
    ViewMatcher,
    CallHandler {

    /**
     * The builder is ignored; only payload and kind are kept.
     */
    constructor(builder: Builder, payload: Any?, kind: Int) : this(kind, payload)

    /**
     * The builder and time are ignored, and kind is fixed at 20. applyResult has no case for 20,
     * so it does nothing for these handlers; the other methods run their else branches.
     */
    constructor(builder: Builder, payload: Any?, time: Long) : this(20, payload)

    /**
     * Only the error is kept, as the payload, with kind 19, so applyResult later copies its code
     * into ViewState.lastError. The builder, task, exception and flag are discarded.
     */
    constructor(
        builder: Builder,
        task: LoadTask,
        error: ErrorInfo,
        exception: IOException,
        flag: Boolean
    ) : this(19, error)

    /**
     * Kinds 10 through 15 cast channel to ResultSink, with no case for 16. Kinds 17 through 19
     * cast it to ViewState. Every other kind leaves channel untouched.
     */
    override fun applyResult(channel: Any?) {
        when (kind) {
            10 -> {
                val data = payload as ReplyData
                (channel as ResultSink).onReplyData(data)
            }
            11 -> {
                val packet = payload as ReplyDataPacket
                (channel as ResultSink).onReplyDataPacket(packet)
            }
            12 -> {
                val group = payload as TextGroup
                (channel as ResultSink).onTextGroup(group)
            }
            13 -> {
                // This sends the holder's host state to the same onReplyData callback that kind 10
                // uses.
                val holder = payload as ViewHolder
                (channel as ResultSink).onReplyData(holder.host.state)
            }
            14 -> {
                val data = payload as ListenerData
                (channel as ResultSink).onListenerData(data)
            }
            15 -> {
                val list = payload as List<*>
                (channel as ResultSink).onList(list)
            }
            17 -> {
                val info = payload as ReplyInfo
                (channel as ViewState).info = info
            }
            18 -> {
                val scroll = payload as ScrollState
                val state = channel as ViewState
                // The deltas are added to the current values, not assigned. For example, scrollX
                // 100 with dx -30 becomes 70.
                state.scrollX += scroll.dx
                state.scrollY += scroll.dy
            }
            19 -> {
                val error = payload as ErrorInfo
                (channel as ViewState).lastError = error.code
            }
            else -> {
            }
        }
    }

    /**
     * Kind 6 buffers each event in the sink and may also emit it. Every other kind passes the
     * event unchanged to the payload's EventHandler.
     */
    override fun accept(value: Any?) {
        when (kind) {
            6 -> {
                val sink = payload as TimedEventSink
                val event = value as TimedEvent
                val time = event.time
                val type = event.mediaType
                // The raw data is converted according to the event's media type before it is
                // paired with the event time.
                val content = ByteCodec.convert(event.data, type)
                val timedPayload = TimedPayload(time, content)
                // Each payload is added to the sink's list, whether or not it is emitted below.
                sink.payloads.add(timedPayload)
                // Emission is decided by the event position, not the time in the payload. For
                // example, with a threshold of 5000, positions 5000 and above are emitted, while
                // position 4999 is only buffered.
                val threshold = sink.threshold
                // -9223372036854775807 marks an unset threshold
                if (threshold == -9223372036854775807L || event.position >= threshold) sink.emit(timedPayload)
            }
            else -> (payload as EventHandler).onEvent(value as TimedEvent)
        }
    }

    override fun drawFrame(time: Long, frame: FrameInfo) {
        when (kind) {
            // Kind 22 renders the frame; every other kind skips it. Both use the context held by
            // the ContextHolder payload.
            22 -> FrameRenderer.renderFrame(time, frame, (payload as ContextHolder).context)
            else -> FrameRenderer.skipFrame(time, frame, (payload as ContextHolder).context)
        }
    }

    /**
     * Registers an object in the registrar's InstanceManager under the identifier in args[0]. Kind
     * 0 registers the shared WebStorage instance. Any other kind registers a new
     * ChannelResultFactory bound to the same ChannelState. The reply is a list holding a single
     * null on success, or the three-element error list.
     */
    override fun handle(message: Any?, reply: ResultHandlerCall) {
        when (kind) {
            0 -> {
                val state = payload as ChannelState
                @Suppress("UNCHECKED_CAST")
                val args = message as List<Any?>
                // A missing or non-number argument throws here, outside the try, so no reply is
                // sent.
                val identifier = (args[0] as Number).toLong()

                val wrapped: List<Any?> = try {
                    val instanceManager = state.registrar.manager as InstanceManager
                    // WebStorage.getInstance returns one process-wide object, so every identifier
                    // registered through kind 0 refers to the same storage.
                    instanceManager.addInstance(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is FlutterErrorException) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception::class.java.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }

                reply.reply(wrapped)
            }
            else -> {
                val state = payload as ChannelState
                @Suppress("UNCHECKED_CAST")
                val args = message as List<Any?>
                val identifier = (args[0] as Number).toLong()

                val wrapped: List<Any?> = try {
                    val instanceManager = state.registrar.manager as InstanceManager
                    // Each message creates a separate factory, so two identifiers never share one.
                    instanceManager.addInstance(
                        identifier,
                        ChannelResultFactory(state)
                    )
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is FlutterErrorException) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception::class.java.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }

                reply.reply(wrapped)
            }
        }
    }

    /**
     * Kinds 25, 26, 27 and 29 have their own cases. Every other kind is treated as the media
     * volume handler. Method names that a case does not know get notImplemented.
     */
    override fun onMethodCall(call: ResultHandlerCall, result: CallResult) {
        when (kind) {
            25 -> {
                val audioManager = payload as AudioRouteManager
                // This cast runs before the try, so a context that is not an Activity throws for
                // every method name instead of producing an audio_output error.
                val activity = audioManager.context as Activity
                try {
                    when (call.method) {
                        "current" -> result.success(audioManager.getRouteInfo())
                        "choose" -> {
                            // API 34+: try the system output switcher; otherwise
                            // open the Bluetooth settings.
                            val shown = if (Build.VERSION.SDK_INT >= 34) {
                                // runCatching turns any failure of the system switcher into false,
                                // and false leads to the Bluetooth settings fallback.
                                kotlin.runCatching {
                                    MediaRouter2.getInstance(activity).showSystemOutputSwitcher()
                                }.getOrDefault(false)
                            } else false
                            if (!shown) {
                                activity.startActivity(
                                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                                )
                            }
                            // The call reports true once either screen has been launched. If
                            // startActivity throws, the catch reports an audio_output error
                            // instead.
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                } catch (exception: Exception) {
                    result.error("audio_output", exception.message, null)
                }
            }
            26 -> {
                val haptics = payload as HapticHolder
                if (call.method != "emit") {
                    result.notImplemented()
                } else {
                    // A missing strength becomes 0, and values are clamped to 0–2 so they can
                    // index the three-entry tables below. For example, 5 becomes 2 and -1 becomes
                    // 0.
                    val strength = ((call.argument("strength") as Number?)?.toInt() ?: 0).coerceIn(0, 2)
                    val feedbackKind = call.argument("kind") as String? ?: "selection"
                    val activity = haptics.activity
                    val decorView = activity.window.decorView
                    var performed = true
                    // Feedback is attempted only if the activity is not finishing, the decor view
                    // allows haptics, and the system setting is nonzero; an absent setting counts
                    // as 1. If any of these fails, the call reports false.
                    if (!activity.isFinishing && decorView.isHapticFeedbackEnabled &&
                        Settings.System.getInt(activity.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
                    ) {
                        try {
                            val sdk = Build.VERSION.SDK_INT
                            var vibrator: Vibrator? = null
                            // On API 31 and above the default vibrator comes from VibratorManager;
                            // older versions use the VIBRATOR_SERVICE system service.
                            if (sdk >= 31) {
                                val vibratorManager = activity.getSystemService(VibratorManager::class.java)
                                if (vibratorManager != null) {
                                    vibrator = vibratorManager.defaultVibrator
                                }
                            } else {
                                val service = activity.getSystemService(Context.VIBRATOR_SERVICE)
                                if (service is Vibrator) {
                                    vibrator = service
                                }
                            }
                            if (vibrator != null && vibrator.hasVibrator()) {
                                if (sdk >= 26 && vibrator.hasAmplitudeControl()) {
                                    // Strength picks a matching amplitude and duration. For
                                    // example, strength 1 gives amplitude 100 for 12 ms.
                                    val amplitude = intArrayOf(45, 100, 180)[strength]
                                    val duration = longArrayOf(8L, 12L, 16L)[strength]
                                    // "success" and "warning" play two pulses separated by a 35 ms
                                    // gap, and the repeat index -1 plays the waveform once. Every
                                    // other kind plays a single pulse.
                                    vibrator.vibrate(
                                        if (feedbackKind != "success" && feedbackKind != "warning")
                                            VibrationEffect.createOneShot(duration, amplitude)
                                        else
                                            VibrationEffect.createWaveform(
                                                longArrayOf(0L, duration, 35L, duration),
                                                intArrayOf(0, amplitude, 0, amplitude),
                                                -1
                                            ),
                                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                                    )
                                } else {
                                    // Without amplitude control, or below API 26, the decor view's
                                    // haptic feedback is used instead. "selection" maps to
                                    // KEYBOARD_TAP; other kinds map to LONG_PRESS at strength 2
                                    // and to CONTEXT_CLICK otherwise. The view's boolean result is
                                    // reported, while the vibrator path leaves performed true.
                                    performed = decorView.performHapticFeedback(
                                        if (feedbackKind != "selection") {
                                            if (strength == 2) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.CONTEXT_CLICK
                                        } else HapticFeedbackConstants.KEYBOARD_TAP
                                    )
                                }
                            } else {
                                performed = false
                            }
                        } catch (exception: SecurityException) {
                            // A SecurityException from the vibrator APIs is reported as false
                            // rather than as an error.
                            performed = false
                        }
                    } else {
                        performed = false
                    }
                    // Every "emit" call ends with a boolean success result, never with an error.
                    result.success(performed)
                }
            }
            27 -> {
                // Only "loginSuccess" is handled; any other method gets notImplemented.
                val loginState = payload as LoginState
                if (call.method != "loginSuccess") {
                    result.notImplemented()
                } else {
                    // Complete now when ready, otherwise remember the success for later.
                    if (loginState.ready) loginState.complete() else loginState.loginSuccess = true
                    result.success(null)
                }
            }
            29 -> {
                try {
                    when (call.method) {
                        "show" -> {
                            // Built only when not showing; the call's lines and settings are applied
                            // either way.
                            if (!LyricsOverlay.active) LyricsOverlay.showOverlay(payload as Context)
                            // applyState runs after the optional show, so the overlay it updates
                            // exists by then unless showOverlay threw.
                            LyricsOverlay.applyState(call)
                            result.success(true)
                        }
                        "update" -> {
                            LyricsOverlay.applyState(call)
                            result.success(true)
                        }
                        "hide" -> {
                            // "hide" reports true without checking whether an overlay was showing.
                            LyricsOverlay.removeOverlay()
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                } catch (exception: Exception) {
                    result.error("desktop_lyrics", exception.message, null)
                }
            }
            else -> {
                // Any exception in this branch, including a failed cast, is reported as a
                // media_volume error.
                val controller = payload as MediaVolumeController
                try {
                    when (call.method) {
                        "getVolume" -> result.success(controller.getVolumeFraction())
                        "setVolume" -> {
                            val requested = (call.argument("value") as Number?)?.toDouble()
                            // The fraction is clamped to 0–1; for example, 1.4 becomes 1.0. A
                            // missing value falls back to the current fraction.
                            val fraction = requested?.coerceIn(0.0, 1.0) ?: controller.getVolumeFraction()
                            val audioManager = controller.audioManager as AudioManager
                            val steps = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            // The fraction is converted to a whole step count. For example, 0.5
                            // with 15 steps gives 7.5, which rounds to 8.
                            val target = (fraction * steps).roundToInt()
                            val current =
                                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            // The volume is written only when the step changes. Flags 0 means the
                            // system volume UI is not shown.
                            if (current != target) {
                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, target, 0
                                )
                            }
                            // The reply is the fraction read back after the change, which can
                            // differ from the request because of rounding to whole steps.
                            result.success(controller.getVolumeFraction())
                        }
                        else -> result.notImplemented()
                    }
                } catch (exception: Exception) {
                    result.error("media_volume", exception.message, null)
                }
            }
        }
    }

    /**
     * This check ignores kind. The payload must be an Array of classes, and the check returns true
     * at the first class that the view (or a subclass) matches. An empty array returns false.
     */
    override fun matchesAnyClass(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val classes = payload as Array<Class<*>>
        for (cls in classes) if (cls.isInstance(view)) return true
        return false
    }

    /**
     * Each kind reports under its own class name. A list reply longer than one element is treated
     * as an error of code, message and details. A shorter list is treated as success and reports
     * nothing. A reply that is not a list, including null, is reported as a connection failure.
     */
    override fun onNewInstanceReply(reply: Any?) {
        when (kind) {
            1 -> {
                val instanceManager = (payload as WebViewHolder).instanceManager
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        FlutterPigeon.reportError(
                            FlutterErrorException(code, message, details),
                            "WebView",
                            instanceManager
                        )
                    }
                } else {
                    // The channel name appears only in the message text. The connection error is
                    // sent with empty details.
                    val channelName = "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance"
                    val error = "channel-error"
                    val message = "Unable to establish connection on channel: '$channelName'."
                    FlutterPigeon.reportConnectionError(error, message, "", "WebView", instanceManager)
                }
            }

            2 -> {
                val instanceManager = (payload as WebViewHolder).instanceManager
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        FlutterPigeon.reportError(
                            FlutterErrorException(code, message, details),
                            "WebViewClient",
                            instanceManager
                        )
                    }
                } else {
                    // Same handling as kind 1, but for the WebViewClient channel and class name.
                    val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance"
                    val error = "channel-error"
                    val message = "Unable to establish connection on channel: '$channelName'."
                    FlutterPigeon.reportConnectionError(error, message, "", "WebViewClient", instanceManager)
                }
            }
            4 -> {
                val instanceManager = (payload as WebViewHolder).instanceManager
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        FlutterPigeon.reportError(
                            FlutterErrorException(code, message, details),
                            "WebViewPoint",
                            instanceManager
                        )
                    }
                } else {
                    // Same handling as kind 1, but for the WebViewPoint channel and class name.
                    val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance"
                    val error = "channel-error"
                    val message = "Unable to establish connection on channel: '$channelName'."
                    FlutterPigeon.reportConnectionError(error, message, "", "WebViewPoint", instanceManager)
                }
            }
            else -> {
                val instanceManager = (payload as WebViewHolder).instanceManager
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        FlutterPigeon.reportError(
                            FlutterErrorException(code, message, details),
                            "X509Certificate",
                            instanceManager
                        )
                    }
                } else {
                    // Every kind other than 1, 2 and 4 reports under the X509Certificate channel
                    // and class name.
                    val channelName = "dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance"
                    val error = "channel-error"
                    val message = "Unable to establish connection on channel: '$channelName'."
                    FlutterPigeon.reportConnectionError(error, message, "", "X509Certificate", instanceManager)
                }
            }
        }
    }
}
