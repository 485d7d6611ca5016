// Stands in for the Flutter embedding's standard message and method codecs: a plain tagged binary
// encoding of null, booleans, numbers, strings, byte arrays, lists and maps. A method call is
// [method, arguments], a success reply or an event [value], an error [code, message, details].
package platform

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

object MessageCodec {
    @JvmStatic
    fun encode(value: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), value)
        val out = ByteBuffer.allocateDirect(bytes.size())
        out.put(bytes.toByteArray()).flip()
        return out
    }

    @JvmStatic
    fun decode(buffer: ByteBuffer?): Any? {
        if (buffer == null || !buffer.hasRemaining()) return null
        return read(buffer.duplicate())
    }

    @JvmStatic
    fun encodeCall(method: String, arguments: Any?): ByteBuffer = encode(listOf(method, arguments))

    /**
     * Flutter's StandardMethodCodec marks envelopes with a leading 0 or 1 byte; here success and
     * error differ only in list length.
     */
    @JvmStatic
    fun encodeSuccess(result: Any?): ByteBuffer = encode(listOf(result))

    @JvmStatic
    fun encodeError(code: String, message: String?, details: Any?): ByteBuffer = encode(listOf(code, message, details))

    /**
     * Tags and layout differ from Flutter's StandardMessageCodec, which uses other tags, native
     * byte order, variable-length sizes and alignment, and accepts typed arrays that throw here.
     */
    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int, is Short, is Byte -> { out.writeByte(3); out.writeInt((value as Number).toInt()) }
            is Long -> { out.writeByte(4); out.writeLong(value) }
            is Float, is Double -> { out.writeByte(5); out.writeDouble((value as Number).toDouble()) }
            is String -> { out.writeByte(6); writeBytes(out, value.toByteArray()) }
            is ByteArray -> { out.writeByte(7); writeBytes(out, value) }
            is List<*> -> { out.writeByte(8); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> {
                out.writeByte(9)
                out.writeInt(value.size)
                value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        5 -> buffer.double
        6 -> String(readBytes(buffer))
        7 -> readBytes(buffer)
        8 -> List(buffer.int) { read(buffer) }
        9 -> {
            val map = LinkedHashMap<Any?, Any?>()
            repeat(buffer.int) { map[read(buffer)] = read(buffer) }
            map
        }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.int).also { buffer.get(it) }
}
