/*
 * Serves a command channel and a volume event channel on the activity's messenger. ProxyHolder(10,
 * this) acts as the stream handler: on listen it sets eventSink and registers volumeObserver.
 * pushVolume then sends the music volume to eventSink as a fraction and skips repeated values. The
 * second constructor is independent and only supplies openAsset and postResult, through context
 * and audioManager.
 */
package media.volume

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.bridge2.ProxyHolder
import app.bridge.ChannelHandler
import com.mesting.music.MainActivity
import messaging.CommandChannel
import observers.VolumeObserver
import platform.EventChannel
import platform.StreamSink
import tasks.VolumeRunnable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor

/**
 * Хэндлер для канала MethodChannel `media_volume`
 * и события EventChannel `media_volume_events`
 */
class MediaVolumeController {
    // Поля общие для обоих конструкторов; во втором они хранят исполнителя, слушателя, имя, файл и байты версии.
    @JvmField var observing = false
    @JvmField val context: Any?
    @JvmField val audioManager: Any?
    @JvmField var lastVolume: Any? = null
    @JvmField var eventSink: Any? = null
    @JvmField val channel: Any?
    @JvmField var eventChannel: Any? = null
    @JvmField var volumeObserver: Any? = null

    constructor(context: MainActivity, messenger: ProxyHolder) {
        this.context = context
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        channel = CommandChannel(messenger, "com.mesting.music/media_volume")
        val events = EventChannel(messenger, "com.mesting.music/media_volume_events")
        eventChannel = events
        val handler = Handler(Looper.getMainLooper())
        // The observer is built here but is registered only when a listener arrives.
        volumeObserver = VolumeObserver(this, handler, 2)
        (channel as CommandChannel).setHandler(ChannelHandler(28, this))
        events.setStreamHandler(ProxyHolder(10, this))
    }

    constructor(manager: AssetManager, executor: Executor, listener: ResultListener, name: String, file: File) {
        observing = false
        context = executor
        audioManager = listener
        lastVolume = name
        eventSink = file
        val sdk = Build.VERSION.SDK_INT
        val version: ByteArray?
        if (sdk >= 31) {
            version = VersionBytes.SDK_31
        } else {
            version = when (sdk) {
                24, 25 -> VersionBytes.SDK_24
                26 -> VersionBytes.SDK_26
                27 -> VersionBytes.SDK_27
                28, 29, 30 -> VersionBytes.SDK_28
                else -> null
            }
        }
        channel = version
    }

    @Throws(IOException::class)
    fun openAsset(manager: AssetManager, name: String): FileInputStream? {
        try {
            return manager.openFd(name).createInputStream()
        } catch (e: FileNotFoundException) {
            val message = e.message
            // openFd throws FileNotFoundException for assets stored compressed, and such messages
            // are reported to the listener. Every not-found case returns null, while other
            // IOExceptions propagate.
            if (message != null && message.contains("compressed")) {
                (audioManager as ResultListener).onCompressedAsset()
            }
            return null
        }
    }

    fun getVolumeFraction(): Double {
        val audio = audioManager as AudioManager
        // The maximum is raised to at least 1 so that a zero maximum cannot cause division by
        // zero; for example, 7 of 15 gives about 0.467.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        return cur.toDouble() / max
    }

    /**
     * context holds the Executor only when the second constructor built this object. The runnable
     * receives the code, this controller and data.
     */
    fun postResult(code: Int, data: Serializable?) {
        (context as Executor).execute(VolumeRunnable(code, 1, this, data))
    }

    companion object {
        @JvmStatic
        fun pushVolume(controller: MediaVolumeController) {
            val v = controller.getVolumeFraction()
            // Skips sending when the value equals the last one sent, so observer bursts without a
            // real change emit nothing. The first push after onListen always sends, because
            // onListen reset lastVolume.
            val last = controller.lastVolume as Double?
            if (last != null && last == v) return
            controller.lastVolume = v
            (controller.eventSink as StreamSink?)?.send(v)
        }
    }
}
