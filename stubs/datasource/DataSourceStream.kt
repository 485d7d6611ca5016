// Stands in for the media player library's DataSourceInputStream: reads what a data source gives.
package datasource

import java.io.InputStream

class DataSourceStream(private val source: InputStream) : InputStream() {
    override fun read(): Int = source.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = source.read(b, off, len)

    override fun close() = source.close()
}
