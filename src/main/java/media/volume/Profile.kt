/*
 * The listener that receives profile installer results and the version byte arrays for each API
 * level, exposed as static fields for Java callers.
 */
package media.volume

/** Told what the profile installer found. */
interface ResultListener {
    fun onCompressedAsset()

    /**
     * The meaning of code and data is set by the caller that reports the result.
     */
    fun onResult(code: Int, data: Any?)
}

/** The ART profile format version bytes for each API level that has its own. */
object VersionBytes {
    /**
     * Each array is one shared instance, so a write through any reference changes it for every
     * reader.
     */
    @JvmField
    val SDK_24 = byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte(), 0)
    @JvmField
    val SDK_26 = byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '5'.code.toByte(), 0)
    @JvmField
    val SDK_27 = byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '9'.code.toByte(), 0)
    @JvmField
    val SDK_28 = byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '0'.code.toByte(), 0)
    @JvmField
    val SDK_31 = byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '5'.code.toByte(), 0)
}
