// Stands in for the engine's image decoder header listener: decodes into software memory so that
// the bitmap's pixels can be read.
package imaging

import android.graphics.ImageDecoder

class DecodeListener(val holder: Any?) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
