/*
 * Lets tests, or a single run from the command line, act as the Dart side of MainActivity.
 * DartSide sends encoded method calls to the activity's messenger and decodes the replies and
 * event-channel messages. DartLauncher reads one call from system properties, optionally listens
 * on an event channel first, and prints what comes back.
 */
package com.mesting.music

import android.os.Looper
import messenger.ChannelMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.MessageCodec

/** Plays the Dart side on MainActivity's messenger: encoded calls out, decoded replies and events in. */
class DartSide(val activity: MainActivity) {
    /**
     * The activity's messenger is expected to wrap a ChannelMessenger, which accepts messages as
     * if they came from Dart.
     */
    val engine get() = activity.messenger.delegate as ChannelMessenger

    /** The decoded reply: [result], [code, message, details], or null for not implemented. */
    fun invoke(channel: String, method: String, args: Any? = null): Any? {
        // This value stays only if no reply callback runs, which keeps "no reply" apart from a
        // null reply meaning not implemented.
        var reply: Any? = "no reply"
        engine.sendFromDart(channel, MessageCodec.encodeCall(method, args)) { reply = MessageCodec.decode(it) }
        // Idling the main looper runs the work the handlers posted there, so replies and events
        // sent later on that looper are in place before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Listens on an event channel; the list fills with each event sent there. */
    fun listen(channel: String): MutableList<Any?> {
        val events = ArrayList<Any?>()
        // The receiver is set before listen is invoked, so the event that the listen call sends at
        // once is captured; each event decodes as a one-element list.
        engine.setDartReceiver(channel) { events.add((MessageCodec.decode(it) as List<*>)[0]) }
        invoke(channel, "listen")
        return events
    }
}

/**
 * Starts MainActivity under Robolectric and plays the Dart side for one call given as system
 * properties: dart.channel, dart.method, dart.args (JSON) and, optionally, dart.listen, an event
 * channel to listen on first. Run it with `mvn -B test -Dtest=DartLauncher -Ddart.channel=...`.
 */
@RunWith(RobolectricTestRunner::class)
class DartLauncher {
    @Test
    fun play() {
        // Without dart.channel, the test prints its usage and passes.
        val channel = System.getProperty("dart.channel") ?: return println("Give -Ddart.channel=... -Ddart.method=...")
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val events = System.getProperty("dart.listen")?.let { dart.listen(it) }
        // Wrapping the text in brackets lets JSONArray parse any JSON value, even a bare number or
        // string; element 0 is that value.
        val args = System.getProperty("dart.args")?.let { fromJson(JSONArray("[$it]").get(0)) }
        // A missing dart.method sends an empty method name.
        println("reply: " + dart.invoke(channel, System.getProperty("dart.method") ?: "", args))
        events?.let { println("events: $it") }
    }

    /**
     * Turns org.json values into plain Kotlin maps, lists and null, recursively; for example
     * {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
