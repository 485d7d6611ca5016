/*
 * Drives MainActivity's platform channels through DartSide and checks each channel's replies and
 * side effects under Robolectric. DartSide encodes calls the way the Dart side would and decodes
 * the replies. Each test gets a fresh activity from start, so listeners and observers never carry
 * over between tests. A reply is a one-element list on success, a list that starts with the error
 * code on failure, and null for a method the channel does not handle. Event channels are read
 * through the list that DartSide.listen fills as events arrive.
 */
package com.mesting.music

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import android.view.HapticFeedbackConstants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Every channel name is this prefix plus the channel's own name, e.g. app + "media_volume"
     * gives "com.mesting.music/media_volume".
     */
    private val app = "com.mesting.music/"
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private lateinit var audio: AudioManager

    @Before
    fun start() {
        // setup() runs create, start and resume, so channels that wait for a resumed activity
        // answer at once here, unlike the activity built only to create() in the login test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    @Test
    fun audioOutputAnswersTheRouteAndOpensAPicker() {
        // The current route comes back as a one-element success list holding a map; with no output
        // device added, the route expected is the speaker.
        val route = (dart.invoke(app + "audio_output", "current") as List<*>)[0] as Map<*, *>
        assertEquals("speaker", route["kind"])
        assertEquals(true, route["available"])
        assertEquals(listOf(true), dart.invoke(app + "audio_output", "choose"))
        // choose answers true and starts the Bluetooth settings screen, which the shadow records
        // as the next started activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertNull(dart.invoke(app + "audio_output", "forget"))
        // No activity takes the settings intent: the failure is an audio_output error.
        shadowOf(activity.application).checkActivities(true)
        // An error reply is [code, message, details], so element 0 is the error code.
        assertEquals("audio_output", (dart.invoke(app + "audio_output", "choose") as List<*>)[0])
    }

    @Test
    fun audioOutputEventsFollowDeviceChangesUntilCancelled() {
        val events = dart.listen(app + "audio_output_events")
        // listen already sends the current route, so the count taken right after it is the
        // baseline for later events.
        val afterListen = events.size
        assertEquals("speaker", (events.last() as Map<*, *>)["kind"])
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(audio).addOutputDevice(headset, true)
        // This call idles the main looper, and the headset added just before it must have produced
        // exactly one more event by then.
        dart.invoke(app + "audio_output", "current")
        assertEquals(afterListen + 1, events.size)
        dart.invoke(app + "audio_output_events", "cancel")
        // After cancel, removing the headset must add no event, so the count stays at afterListen
        // + 1.
        shadowOf(audio).removeOutputDevice(headset, true)
        assertEquals(afterListen + 1, events.size)
    }

    @Test
    fun mediaVolumeSetsSteppedAndClampedLevels() {
        // Volumes cross the channel as fractions of the stream maximum; with a maximum of 15,
        // level 3 reads as 0.2.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        assertEquals(listOf(3.0 / max), dart.invoke(app + "media_volume", "getVolume"))
        // setVolume rounds value times max to the nearest step and answers the fraction actually
        // set: 0.5 of 15 is 7.5, which rounds to 8 and is answered as 8/15.
        assertEquals(listOf(Math.round(0.5 * max).toDouble() / max), dart.invoke(app + "media_volume", "setVolume", mapOf("value" to 0.5)))
        // Values above 1 are clamped, so 1.4 ends at the full level and answers 1.0.
        assertEquals(listOf(1.0), dart.invoke(app + "media_volume", "setVolume", mapOf("value" to 1.4)))
        assertEquals(listOf(1.0), dart.invoke(app + "media_volume", "setVolume", emptyMap<String, Any>()))
        // A value that is not a number gives an error reply with the media_volume code, not a
        // success.
        assertEquals("media_volume", (dart.invoke(app + "media_volume", "setVolume", mapOf("value" to "loud")) as List<*>)[0])
        assertNull(dart.invoke(app + "media_volume", "mute"))
    }

    @Test
    fun mediaVolumeEventsSendOnlyChanges() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val events = dart.listen(app + "media_volume_events")
        // A second listen call sends the level again but must not register a second observer: the
        // resolver still holds exactly one.
        dart.invoke(app + "media_volume_events", "listen")
        val resolver = shadowOf(activity.contentResolver)
        assertEquals(1, resolver.getContentObservers(Settings.System.CONTENT_URI).size)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
        // Level 5 was set before listening, so both listen calls report 5/max.
        assertEquals(listOf(5 / max, 5 / max), events)
        // A change notice with the level unchanged must send nothing; only the later move to 7
        // adds an event.
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        // Besides reading the level, this call idles the main looper through DartSide.invoke
        // before the events are checked.
        dart.invoke(app + "media_volume", "getVolume")
        assertEquals(listOf(5 / max, 5 / max, 7 / max), events)
        dart.invoke(app + "media_volume_events", "cancel")
        // cancel must unregister the settings observer, leaving none on the system settings URI.
        assertEquals(0, resolver.getContentObservers(Settings.System.CONTENT_URI).size)
    }

    @Test
    fun hapticsVibratesOrFallsBackToTheView() {
        // The vibrator shadow records the last one-shot duration and the last pattern.
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        vibrator.setHasAmplitudeControl(true)
        // With amplitude control, a strength 1 impact is expected to be a single 12 ms vibration.
        assertEquals(listOf(true), dart.invoke(app + "haptics", "emit", mapOf("strength" to 1, "kind" to "impact")))
        assertEquals(12L, vibrator.milliseconds)
        dart.invoke(app + "haptics", "emit", mapOf("strength" to 5, "kind" to "success"))
        // A success is a pattern: wait 0, buzz 16, pause 35, buzz 16 milliseconds.
        assertArrayEquals(longArrayOf(0, 16, 35, 16), vibrator.pattern)
        vibrator.setHasAmplitudeControl(false)
        dart.invoke(app + "haptics", "emit", mapOf("strength" to 2, "kind" to "heavy"))
        // Without amplitude control, emit falls back to the decor view's haptic feedback, and
        // heavy maps to LONG_PRESS.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(activity.window.decorView).lastHapticFeedbackPerformed())
        assertNull(dart.invoke(app + "haptics", "buzz"))
    }

    @Test
    fun loginSuccessCompletesWhenTheActivityIsResumed() {
        // create() alone leaves the activity not yet resumed, so the login result has to wait.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).create()
        val waiting = DartSide(controller.get())
        // The reply comes at once as [null], yet the activity result stays cancelled until the
        // activity resumes.
        assertEquals(listOf(null), waiting.invoke(app + "login", "loginSuccess"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        controller.start().resume()
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        // On the activity from start, which is already resumed, the result is set at once.
        assertEquals(listOf(null), dart.invoke(app + "login", "loginSuccess"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
