/*
 * Checks that a started MainActivity has a handler on its messenger for each of its eight
 * channels.
 */
package com.mesting.music

import messenger.ChannelMessenger
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndJoinsItsChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.messenger.delegate as ChannelMessenger
        for (name in listOf("audio_output", "audio_output_events", "media_volume", "media_volume_events",
            "haptics", "login", "desktop_lyrics", "desktop_lyrics_events")) {
            // The channel name is the assertion message, so a failure names the channel that is
            // missing.
            assertTrue(name, engine.hasHandler("com.mesting.music/$name"))
        }
    }
}
