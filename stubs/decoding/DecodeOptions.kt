// Stands in for the engine's image decoding options.
package decoding

class DecodeOptions(@JvmField val targetWidth: Int = 0, @JvmField val targetHeight: Int = 0)
