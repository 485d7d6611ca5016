/*
 * Robolectric tests that drive the channel handlers through a shared InstanceManager and check
 * their replies, logs and side effects. Each handler is picked by a ChannelHandler or CacheHandler
 * number together with the object it wraps. Replies are caught through handle, and a handler that
 * never replies leaves "none" in place.
 */
package com.mesting.music

import android.view.View
import android.webkit.WebStorage
import android.widget.TextView
import app.bridge.CacheHandler
import app.bridge.ChannelHandler
import app.bridge.ChannelResultFactory
import app.bridge.ChannelState
import app.bridge.Disposable
import app.bridge.FlutterErrorException
import app.bridge.InstanceManager
import app.bridge.Registrar
import app.bridge.WebViewHolder
import display.ContextHolder
import load.ErrorInfo
import media.EventHandler
import messaging.ResultHandlerCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import player.ListenerData
import player.ReplyData
import player.ReplyDataPacket
import player.ReplyInfo
import player.ResultSink
import render.RenderTarget
import stats.ViewState
import text.TextGroup
import timed.TimedEvent
import timed.TimedEventSink
import timed.TimedPayload
import util.FrameInfo
import window.ScrollState
import window.ViewHolder
import window.WindowHost
import common.HostConfig

@RunWith(RobolectricTestRunner::class)
class BridgeCallsTest {
    /**
     * A fresh manager for each test, since JUnit makes a new instance per test method.
     */
    private val manager = InstanceManager()

    private fun handle(handler: channel.MessageHandler, message: Any?): Any? {
        // The "none" starting value shows when a handler never replied.
        var reply: Any? = "none"
        handler.handle(message, ResultHandlerCall(null, null) { reply = it })
        return reply
    }

    @Test
    fun removeDestroysTheInstanceBeforeDroppingItsStrongReference() {
        var strongDuringDestroy = false
        // The callback records whether the strong entry still existed while destroy ran.
        manager.addInstance(5L, object : Disposable {
            override fun destroy() {
                strongDuringDestroy = manager.strongInstances.containsKey(5L)
            }
        })
        manager.addInstance(6L, Any())
        // With its strong entry removed, only weak references remain, so the instance can be
        // collected.
        manager.strongInstances.remove(6L)
        val collected = manager.weakInstances[6L]!!
        // Gives collection up to about a second, since System.gc only requests it.
        repeat(100) { if (!collected.isEnqueued) { System.gc(); Thread.sleep(10) } }
        // A successful removal replies a list holding a single null.
        assertEquals(listOf(null), handle(CacheHandler(manager, 0), listOf(5)))
        assertTrue(strongDuringDestroy)
        assertFalse(manager.strongInstances.containsKey(5L))
        // The collected instance's weak entry is gone after the call, so the handler also purges
        // collected entries.
        assertFalse(manager.weakInstances.containsKey(6L))
        // An identifier that was never added still replies success.
        assertEquals(listOf(null), handle(CacheHandler(manager, 0), listOf(99L)))
    }

    @Test
    fun aThrowingDestroyRepliesItsErrorShape() {
        manager.addInstance(1L, object : Disposable {
            override fun destroy() = throw FlutterErrorException("busy", "still loading", "page")
        })
        // A FlutterErrorException is replied as its code, message and details.
        assertEquals(listOf("busy", "still loading", "page"), handle(CacheHandler(manager, 0), listOf(1L)))
        manager.addInstance(2L, object : Disposable {
            override fun destroy() = throw IllegalStateException("gone", RuntimeException("root"))
        })
        // Any other throwable is replied as its simple class name, its toString and a cause and
        // stack trace string.
        val reply = handle(CacheHandler(manager, 0), listOf(2L)) as List<*>
        assertEquals("IllegalStateException", reply[0])
        assertEquals("java.lang.IllegalStateException: gone", reply[1])
        assertTrue((reply[2] as String).startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: "))
    }

    @Test
    fun clearEmptiesEveryTable() {
        manager.addInstance(1L, Any())
        // Handler kind 1 takes no message and empties all four tables.
        assertEquals(listOf(null), handle(CacheHandler(manager, 1), null))
        assertTrue(manager.instanceIds.isEmpty() && manager.weakInstances.isEmpty() &&
            manager.strongInstances.isEmpty() && manager.referenceIds.isEmpty())
    }

    @Test
    fun newInstanceCallsRegisterThroughTheRegistrar() {
        val state = ChannelState(Registrar(manager))
        // The Int identifier 3 is registered under 3L.
        assertEquals(listOf(null), handle(ChannelHandler(0, state), listOf(3)))
        assertTrue(manager.strongInstances[3L] is WebStorage)
        handle(ChannelHandler(1, state), listOf(4))
        // The new instance is bound to the same state that holds the registrar.
        assertSame(state, (manager.strongInstances[4L] as ChannelResultFactory).state)
        // Registering 4 again hits the duplicate check in addInstance, whose
        // IllegalArgumentException comes back as the error reply.
        assertEquals("IllegalArgumentException", (handle(ChannelHandler(1, state), listOf(4L)) as List<*>)[0])
    }

    @Test
    fun failedNewInstanceRepliesAreReportedForTheirApi() {
        val holder = WebViewHolder(manager)
        ShadowLog.clear()
        ChannelHandler(1, holder).onNewInstanceReply(listOf("code", "message", null))
        ChannelHandler(2, holder).onNewInstanceReply(null)
        ChannelHandler(4, holder).onNewInstanceReply(listOf(null))
        ChannelHandler(9, holder).onNewInstanceReply("not a list")
        val logs = ShadowLog.getLogsForTag("FlutterPigeon").map { it.msg }
        // Three of the four replies are logged.
        assertEquals(3, logs.size)
        assertTrue(logs[0].startsWith("WebView.pigeon_newInstance failed: code: message"))
        assertTrue(logs[1].contains("WebViewClient.pigeon_newInstance'"))
        // This message follows reportConnectionError's format, with the API name before the error
        // code.
        assertTrue(logs[2].startsWith("X509Certificate: channel-error"))
    }

    @Test
    fun playerResultsReachTheirReceivers() {
        val got = ArrayList<Any?>()
        val sink = object : ResultSink {
            override fun onReplyData(data: ReplyData?) { got.add(data) }
            override fun onReplyDataPacket(packet: ReplyDataPacket) { got.add(packet) }
            override fun onTextGroup(group: TextGroup) { got.add(group) }
            override fun onListenerData(data: ListenerData) { got.add(data) }
            override fun onList(list: List<*>) { got.add(list) }
        }
        val data = ReplyData(byteArrayOf(1))
        // A negative duration and a zero time source give a host that never ends.
        val host = WindowHost(HostConfig(-1) { 0L }).apply { state = data }
        val payloads = listOf(data, ReplyDataPacket(data, 5), TextGroup(listOf("a"), 0), ViewHolder(host), ListenerData("n", 1), listOf(1))
        payloads.forEachIndexed { i, p -> ChannelHandler(10 + i, p).applyResult(sink) }
        // The ViewHolder payload delivers its host's state and not the holder itself, while the
        // others arrive as passed.
        assertEquals(listOf(data, payloads[1], payloads[2], data, payloads[4], payloads[5]), got)
        val view = ViewState()
        val info = ReplyInfo("audio/mp4a-latm", 128)
        ChannelHandler(17, info).applyResult(view)
        ChannelHandler(18, ScrollState(3, -2)).applyResult(view)
        // Scroll deltas build up: two calls with (3, -2) leave (6, -4).
        ChannelHandler(18, ScrollState(3, -2)).applyResult(view)
        ChannelHandler(19, ErrorInfo(404)).applyResult(view)
        // Both kind 17 and kind 16 pass the same info, and the view ends up holding that object.
        ChannelHandler(16, info).applyResult(view)
        assertSame(info, view.info)
        assertEquals(listOf(6, -4, 404), listOf(view.scrollX, view.scrollY, view.lastError))
    }

    @Test
    fun timedEventsAreConvertedBufferedAndEmittedAtTheThreshold() {
        val emitted = ArrayList<TimedPayload>()
        val sink = TimedEventSink(1000L) { emitted.add(it) }
        ChannelHandler(6, sink).accept(TimedEvent(7L, "text/plain", "hello".toByteArray(), 500L))
        ChannelHandler(6, sink).accept(TimedEvent(8L, "application/id3", byteArrayOf(9), 1500L))
        // Both events are buffered whatever their timestamp, and text/plain bytes are converted to
        // the string.
        assertEquals(2, sink.payloads.size)
        assertEquals("hello", sink.payloads[0].content)
        // Only the event at 1500, past the 1000 threshold, is emitted; the one at 500 stays
        // buffered.
        assertEquals(listOf(8L), emitted.map { it.id })
        sink.threshold = -9223372036854775807L
        ChannelHandler(6, sink).accept(TimedEvent(9L, "text/plain", byteArrayOf(), 0L))
        // After the threshold is lowered far below it, the event at 0 is emitted too.
        assertEquals(listOf(8L, 9L), emitted.map { it.id })
        val handled = ArrayList<TimedEvent>()
        val event = TimedEvent(1L, null, byteArrayOf(), 0L)
        // Kind 5 passes the event itself, unconverted, to the handler.
        ChannelHandler(5, EventHandler { handled.add(it) }).accept(event)
        assertSame(event, handled.single())
    }

    @Test
    fun framesAreRenderedOrSkippedOnTheTarget() {
        val target = RenderTarget()
        val frame = FrameInfo(640, 360, 33L)
        ChannelHandler(22, ContextHolder(target)).drawFrame(33L, frame)
        ChannelHandler(21, ContextHolder(target)).drawFrame(66L, frame)
        // Kind 22 renders the frame at 33, while kind 21 records a skipped frame.
        assertEquals(listOf(33L), target.renderedTimes)
        assertSame(frame, target.lastFrame)
        assertEquals(1, target.skippedFrames)
    }

    @Test
    fun viewsMatchTheirClassesAndSubclasses() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // A TextView matches View through subclassing even though String comes first in the array.
        assertTrue(ChannelHandler(0, arrayOf<Class<*>>(String::class.java, View::class.java)).matchesAnyClass(view))
        // A TextView is not a Button, so there is no match.
        assertFalse(ChannelHandler(0, arrayOf<Class<*>>(android.widget.Button::class.java)).matchesAnyClass(view))
    }
}
