// Stands in for the media player library's ParsingLoadable.Parser.
package parsing

import android.net.Uri
import datasource.DataSourceStream

interface ResponseParser {
    fun parse(uri: Uri, input: DataSourceStream?): Any
}
