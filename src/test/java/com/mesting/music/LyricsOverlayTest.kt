/*
 * Checks the floating lyrics overlay, both through the desktop_lyrics channel and by reading
 * LyricsOverlay's views and fields directly. Each test starts from show with a fixed state. The
 * events channel is listened to first, so the actions the overlay sends are collected. Each test
 * ends with hide, so the next one builds a new window. LyricsOverlay's fields are read without an
 * instance, so its state is shared by all tests and only hide clears it.
 */
package com.mesting.music

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.WindowManager
import lyrics.overlay.LyricSwapAction
import lyrics.overlay.LyricsOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LyricsOverlayTest {
    private val channel = "com.mesting.music/desktop_lyrics"
    private lateinit var dart: DartSide
    private lateinit var events: MutableList<Any?>

    @Before
    fun show() {
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Listening comes before show so that no action sent while the overlay is shown is missed.
        events = dart.listen("${channel}_events")
        val state = mapOf("current" to "First line", "next" to "Second line", "playing" to true, "favorite" to false,
            "locked" to false, "fontSize" to 40, "textColor" to "#FF70E2FF")
        assertEquals(listOf(true), dart.invoke(channel, "show", state))
    }

    @After
    fun hide() {
        dart.invoke(channel, "hide")
    }

    /**
     * Advances the main looper's clock by one second, so posted animations and delayed swaps
     * finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun showBuildsTheViewsWithTheLinesAndSettings() {
        assertTrue((LyricsOverlay.overlay.dialog as Dialog).isShowing)
        assertEquals("First line", LyricsOverlay.titleView.text.toString())
        assertEquals("Second line", LyricsOverlay.artistView.text.toString())
        // The font size sent as 40 is expected to show as 34f with the seek bar at 20, so show
        // does not apply the value as given.
        assertEquals(34f, LyricsOverlay.fontSize)
        assertEquals(20, LyricsOverlay.fontSizeSeekBar.progress)
        assertEquals(0xFF70E2FF.toInt(), LyricsOverlay.titleView.currentTextColor)
        assertEquals(8, LyricsOverlay.swatchViews.size)
        // After showing with this text colour, the swatch at index 3 carries the check mark.
        assertEquals("\u2713", (LyricsOverlay.swatchViews[3].second as android.widget.TextView).text.toString())
        assertEquals(View.GONE, LyricsOverlay.controlsLayout.visibility)
        assertNull(dart.invoke(channel, "blink"))
    }

    @Test
    fun aNewLineReplacesTheOldAfterItsAnimationAndStaleSwapsDoNothing() {
        dart.invoke(channel, "update", mapOf("current" to "Old swap", "next" to ""))
        // The first update's swap is expected to be overtaken by this second update, so only the
        // third and fourth lines remain after settling.
        dart.invoke(channel, "update", mapOf("current" to "Third line", "next" to "Fourth line"))
        settle()
        assertEquals("Third line", LyricsOverlay.titleView.text.toString())
        assertEquals("Fourth line", LyricsOverlay.artistView.text.toString())
        // Full alpha shows the fade has ended.
        assertEquals(1f, LyricsOverlay.titleView.alpha)
        // A swap whose sequence number is older than animationSeq must leave the text as it is.
        LyricSwapAction(LyricsOverlay.animationSeq - 1, "Stale", "", LyricsOverlay.titleView, LyricsOverlay.artistView, 0f).run()
        assertEquals("Third line", LyricsOverlay.titleView.text.toString())
    }

    @Test
    fun lockedWindowIgnoresTouchesAndKeepsControlsHidden() {
        dart.invoke(channel, "update", mapOf("current" to "First line", "locked" to true))
        // Locking adds FLAG_NOT_TOUCHABLE to the window's layout params, so touches pass through
        // the overlay.
        assertTrue(LyricsOverlay.layoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        LyricsOverlay.rootLayout.performClick()
        assertEquals(View.GONE, LyricsOverlay.controlsLayout.visibility)
        // setCompact is refused while locked, so compact stays false.
        LyricsOverlay.setCompact(true)
        assertFalse(LyricsOverlay.compact)
        dart.invoke(channel, "update", mapOf("current" to "First line", "locked" to false))
        assertEquals(0, LyricsOverlay.layoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        LyricsOverlay.rootLayout.performClick()
        assertEquals(View.VISIBLE, LyricsOverlay.controlsLayout.visibility)
    }

    @Test
    fun controlClicksSendTheirActions() {
        LyricsOverlay.playPauseButton.performClick()
        assertEquals(mapOf("action" to "playPause"), events.last())
        (LyricsOverlay.miniLayout.getChildAt(2)).performClick()
        assertTrue(LyricsOverlay.compact)
        assertEquals(View.VISIBLE, LyricsOverlay.compactLayout.visibility)
    }

    @Test
    fun lockingFromTheOverlayLeavesTheSettingsAndHidesTheControls() {
        LyricsOverlay.rootLayout.performClick()
        LyricsOverlay.miniLayout.getChildAt(2).performClick()
        // With the controls open and compact mode on, locking must send locked true, leave compact
        // mode and hide the controls.
        LyricsOverlay.lockButton.performClick()
        assertEquals(true, (events.last() as Map<*, *>)["locked"])
        assertFalse(LyricsOverlay.compact)
        assertEquals(View.GONE, LyricsOverlay.controlsLayout.visibility)
        LyricsOverlay.lockButton.performClick()
        // A second click on the lock button keeps the controls hidden.
        assertEquals(View.GONE, LyricsOverlay.controlsLayout.visibility)
    }

    @Test
    fun settingsChangesAreSentWithTheColourAsArgb() {
        (LyricsOverlay.swatchViews[1].second as View).performClick()
        LyricsOverlay.fontSizeSeekBar.progress = 4
        // The swatch click and the seek bar change each send settingsChanged, and the last event
        // holds both, so every message carries the full settings.
        val sent = events.last() as Map<*, *>
        assertEquals("settingsChanged", sent["action"])
        assertEquals("#FFFFD45C", sent["textColor"])
        // Progress 4 gives 18.0, in line with progress 20 giving 34 at show: in both cases the
        // size is the progress plus 14.
        assertEquals(18.0, sent["fontSize"])
        assertEquals(false, sent["locked"])
        LyricsOverlay.lockSwitch.isChecked = true
        // Checking the lock switch locks the overlay as well.
        assertTrue(LyricsOverlay.locked)
    }

    @Test
    fun hideDismissesTheWindowAndReleasesTheViews() {
        val dialog = LyricsOverlay.overlay.dialog as Dialog
        // Child 3 of the mini layout is close: it sends close and hides the window itself.
        LyricsOverlay.miniLayout.getChildAt(3).performClick()
        assertEquals(mapOf("action" to "close"), events.last())
        assertFalse(dialog.isShowing)
        assertNull(LyricsOverlay.titleView)
        // Hiding releases the views and clears active, so no reference to the old window's views
        // remains.
        assertFalse(LyricsOverlay.active)
        assertEquals(listOf(true), dart.invoke(channel, "show", mapOf("current" to "Again")))
        // Showing again builds a new dialog instead of reusing the dismissed one.
        assertNotEquals(dialog, LyricsOverlay.overlay.dialog)
        dart.invoke(channel, "hide")
        assertNull(LyricsOverlay.rootLayout)
    }
}
