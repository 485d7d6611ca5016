// Stands in for the media player library's result receiver and the values it receives.
package player

import text.TextGroup

interface ResultSink {
    fun onReplyData(data: ReplyData?)
    fun onReplyDataPacket(packet: ReplyDataPacket)
    fun onTextGroup(group: TextGroup)
    fun onListenerData(data: ListenerData)
    fun onList(list: List<*>)
}

class ReplyData(@JvmField val bytes: ByteArray)

class ReplyDataPacket(@JvmField val data: ReplyData, @JvmField val timeUs: Long)

class ListenerData(@JvmField val name: String, @JvmField val value: Any?)

class ReplyInfo(@JvmField val mimeType: String?, @JvmField val bitrate: Int)
