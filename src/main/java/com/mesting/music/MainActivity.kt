/*
 * Activity that builds one messenger and joins the app's method and event channels to it in
 * onCreate. Each channel handler is a ChannelHandler whose number picks the behaviour for the
 * object it wraps. The login state made here is also used by onResume to finish a login success
 * that came in earlier.
 */
package com.mesting.music

import android.app.Activity
import android.os.Bundle
import app.bridge.ChannelHandler
import app.bridge.EventDispatcher
import app.bridge2.ProxyHolder
import audio.AudioRouteManager
import haptics.HapticHolder
import lyrics.overlay.LoginState
import lyrics.overlay.LyricsOverlay
import media.volume.MediaVolumeController
import messaging.CommandChannel
import messenger.ChannelMessenger
import platform.EventChannel

/** The start: creates the messenger the Dart side talks through and joins the app's channels. */
class MainActivity : Activity() {
    lateinit var messenger: ProxyHolder
    /**
     * Set in onCreate, which always runs before onResume reads it.
     */
    lateinit var loginState: LoginState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every channel below shares this one messenger, so it must exist first.
        messenger = ProxyHolder(0, ChannelMessenger())
        AudioRouteManager(this, messenger)
        MediaVolumeController(this, messenger)
        // Each ChannelHandler number pairs with the object passed beside it: 26 with the haptic
        // holder, 27 with the login state and 29 with this activity.
        CommandChannel(messenger, "com.mesting.music/haptics").setHandler(ChannelHandler(26, HapticHolder(this)))
        loginState = LoginState(this)
        CommandChannel(messenger, "com.mesting.music/login").setHandler(ChannelHandler(27, loginState))
        CommandChannel(messenger, "com.mesting.music/desktop_lyrics").setHandler(ChannelHandler(29, this))
        val lyricsEvents = EventDispatcher()
        // The overlay's static event channel is set before the event channel below is joined, so
        // overlay events go through this one dispatcher.
        LyricsOverlay.eventChannel = lyricsEvents
        EventChannel(messenger, "com.mesting.music/desktop_lyrics_events").setStreamHandler(ProxyHolder(7, lyricsEvents))
    }

    override fun onResume() {
        super.onResume()
        // A success that came while the activity was not ready completes now.
        loginState.ready = true
        // Once ready is true, later successes can complete at once. A success remembered earlier
        // is completed here and then cleared by complete.
        if (loginState.loginSuccess) loginState.complete()
    }
}
