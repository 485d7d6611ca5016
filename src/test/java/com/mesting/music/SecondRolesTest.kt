/*
 * Checks classes behind the audio route, the playback clock, asset profiles, SCO state, coroutine
 * contexts and pending image saves. Each is built directly on the Robolectric application context
 * rather than through MainActivity. Broadcasts and content change notices are delivered on the
 * main looper, so the tests call idle after each one to let the receivers run before asserting.
 * Each test builds its own objects and checks them only through their public results.
 */
package com.mesting.music

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import app.bridge.ChannelHandler
import audio.AudioRenderer
import audio.AudioRouteManager
import audio.AudioSession
import audio.RouteHolder
import audio.RouteMessage
import audio.sco.ScoAudioReceiver
import common.HostConfig
import coroutine.CombinedContext
import files.FileSaveResult
import lyrics.overlay.PendingImageSave
import media.Format
import media.volume.MediaVolumeController
import media.volume.ResultListener
import media.volume.VersionBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import window.FloatingWindow
import window.MediaClock
import window.ParametersListener
import window.Renderer
import window.RendererException
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class SecondRolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun audioCapabilitiesReachTheSessionOnlyWhenRegisteredAndChanged() {
        ShadowBuild.setManufacturer("Amazon")
        val stereo = RouteHolder(listOf(AudioFormat.ENCODING_PCM_16BIT), 2)
        val session = AudioSession(RouteHolder(listOf(AudioFormat.ENCODING_PCM_8BIT), 1))
        val events = ArrayList<RouteMessage>()
        // Records every route message the session hands to its listeners.
        session.listeners!!.add { _, event -> events.add(event) }
        val manager = AudioRouteManager(context, ChannelHandler(0, session), null, null)
        manager.setRoute(stereo)
        // A route set before register does not refresh the session.
        assertEquals(0, session.refreshCount)
        // register returns the route set so far and marks the manager registered.
        assertEquals(stereo, manager.register())
        assertTrue(manager.registered)
        manager.setRoute(stereo)
        context.sendBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG))
        idle()
        // Setting the same route again and a bare HDMI plug broadcast both leave refreshCount at
        // 0.
        assertEquals(0, session.refreshCount)
        Settings.Global.putInt(context.contentResolver, "external_surround_sound_enabled", 1)
        // The global setting is written first and then announced through its own URI, which the
        // registered manager observes.
        context.contentResolver.notifyChange(Settings.Global.getUriFor("external_surround_sound_enabled"), null)
        idle()
        assertEquals(1, session.refreshCount)
        assertEquals(8, session.capabilities!!.maxChannelCount)
        assertTrue(AudioFormat.ENCODING_AC3 in session.capabilities!!.encodings)
        // The surround change refreshes the session once, to 8 channels with AC3, and the listener
        // gets exactly one route message.
        assertEquals(listOf(RouteMessage(3)), events)
    }

    @Test
    fun theMediaClockComesFromTheHostAndOneRenderer() {
        var now = 1000L
        val window = FloatingWindow(object : ParametersListener {}, HostConfig(5_000_000L) { now })
        now += 2000
        // Position is host time since the window was built, converted to microseconds: 2000 ms
        // later gives 2_000_000 µs.
        assertEquals(2_000_000L, window.getPositionUs())
        // HostConfig's 5_000_000 µs is the end, so at 2 s the window has not ended.
        assertFalse(window.isEnded())
        val surround = Format("audio/ac3", 6, 48000)
        window.setFormat(surround)
        assertEquals(surround, window.getFormat())
        // A renderer without a media clock may be attached alongside another.
        window.attachRenderer(object : Renderer {
            override fun getMediaClock(): MediaClock? = null
        })
        val renderer = AudioRenderer(2)
        window.attachRenderer(renderer)
        // The attached renderer gets the window's format with its own channel count, 2 in place of
        // 6.
        assertEquals(2, renderer.getFormat()!!.channelCount)
        window.setFormat(surround.copy(sampleRate = 44100))
        // Formats set later also take the renderer's channel count, while the new sample rate is
        // kept.
        assertEquals(Format("audio/ac3", 2, 44100), window.getFormat())
        val error = assertThrows(RendererException::class.java) { window.attachRenderer(AudioRenderer(8)) }
        // A second renderer with a clock is refused; the message is on the cause that
        // RendererException wraps.
        assertEquals("Multiple renderer media clocks enabled.", error.cause!!.message)
        now += 3000
        // Another 3000 ms brings the elapsed time to exactly 5_000_000 µs, and the window counts
        // as ended from there.
        assertTrue(window.isEnded())
    }

    @Test
    fun profileCallsOpenAssetsAndPostResults() {
        val results = ArrayList<Any?>()
        var compressed = 0
        val listener = object : ResultListener {
            override fun onCompressedAsset() { compressed++ }
            override fun onResult(code: Int, data: Any?) { results.addAll(listOf(code, data)) }
        }
        // The executor runs each task at once on the caller's thread, so postResult has delivered
        // before it returns.
        val controller = MediaVolumeController(context.assets, { it.run() }, listener, "base.apk", File("profile"))
        assertArrayEquals(VersionBytes.SDK_31, controller.channel as ByteArray)
        assertEquals("ID3profile", controller.openAsset(context.assets, "stored.mp3")!!.bufferedReader().readText().take(10))
        // A missing asset gives null without reporting a compressed asset.
        assertNull(controller.openAsset(context.assets, "missing.prof"))
        assertEquals(0, compressed)
        // A compressed asset also gives null, and the listener is told exactly once.
        assertNull(controller.openAsset(context.assets, "compressed.txt"))
        assertEquals(1, compressed)
        controller.postResult(7, "written")
        assertEquals(listOf(7, "written"), results)
    }

    @Test
    fun scoReceiverRecordsTheState() {
        val receiver = ScoAudioReceiver(context)
        context.registerReceiver(receiver, receiver.filter, Context.RECEIVER_EXPORTED)
        // Sends the SCO broadcast with or without a state extra, then idles so the receiver has
        // run.
        fun send(state: Int?) {
            val intent = Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            if (state != null) intent.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
            context.sendBroadcast(intent)
            idle()
        }
        send(AudioManager.SCO_AUDIO_STATE_CONNECTED)
        assertTrue(receiver.scoConnected)
        send(null)
        // An intent without the state extra leaves the last recorded state as it was.
        assertTrue(receiver.scoConnected)
        send(AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        assertFalse(receiver.scoConnected)
    }

    private data class Tag(val name: String) : CoroutineContext.Element {
        /**
         * Each Tag gets its own anonymous key, so two Tags never replace each other in a context,
         * while all Named share the companion key.
         */
        override val key = object : CoroutineContext.Key<Tag> {}
        override fun toString() = name
    }

    private data class Named(val name: String) : CoroutineContext.Element {
        companion object Key : CoroutineContext.Key<Named>
        override val key get() = Key
        override fun toString() = name
    }

    @Test
    fun combinedContextsFoldFindReplaceAndCompare() {
        val a = Tag("a")
        val b = Tag("b")
        val ab = CombinedContext(a, b)
        // fold goes left, then right: "" + a + b gives "ab".
        assertEquals("ab", ab.fold("") { acc, e -> acc + e })
        assertEquals("[a, b]", ab.toString())
        val withName = ab + Named("x")
        // After adding a Named, b is still found by its own key.
        assertSame(b, withName[b.key])
        val renamed = withName + Named("y") as CoroutineContext
        // Named("y") replaces x because both use the Named key, giving [a, b, y].
        assertEquals("[a, b, y]", renamed.toString())
        assertEquals(Named("y"), renamed[Named])
        // Adding the empty context returns the same instance.
        assertSame(ab, ab + EmptyCoroutineContext)
        // Removing b leaves a by itself, not a combination holding one element.
        assertSame(a, ab.minusKey(b.key))
        // Removing a key that is not present returns the same instance.
        assertSame(ab, ab.minusKey(Named))
        assertEquals(CombinedContext(b, a), CombinedContext(a, b))
        // Equality ignores order, and (b, a) hashes the same as (a, b).
        assertEquals(CombinedContext(b, a).hashCode(), ab.hashCode())
        assertNotEquals(ab, CombinedContext(a, Tag("c")))
        // Another element, or one extra element, makes the contexts unequal.
        assertNotEquals(ab, withName)
    }

    @Test
    fun pendingImageSavesCompareAsWritten() {
        val bytes = byteArrayOf(1, 2)
        val result = FileSaveResult("/pictures/a.png", true)
        val save = PendingImageSave(bytes, "image/png", "a.png", result)
        assertEquals(save, PendingImageSave(bytes, "image/png", "a.png", result))
        // The hash uses the bytes' contents, so a separate array holding 1, 2 hashes the same.
        assertEquals(save.hashCode(), PendingImageSave(byteArrayOf(1, 2), "image/png", "a.png", result).hashCode())
        assertNotEquals(save, PendingImageSave(bytes, "image/jpeg", "a.png", result))
        // toString prints the bytes as a list of values, not as an array reference.
        assertEquals("PendingImageSave(bytes=[1, 2], mimeType=image/png, fileName=a.png, result=$result)", save.toString())
    }
}
