// Stands in for the media player library's streaming manifest parser: reads the XML document into
// a tree of elements with their attributes and text.
package manifest

import org.xmlpull.v1.XmlPullParser

class Manifest(@JvmField val uri: String, @JvmField val root: Element)

class Element(@JvmField val name: String, @JvmField val attributes: Map<String, String>) {
    @JvmField
    val children = ArrayList<Element>()
    @JvmField
    var text = ""
}

class ManifestReader(val uri: String) {
    fun read(parser: XmlPullParser): Manifest {
        val stack = ArrayList<Element>()
        var root: Element? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val attributes = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
                    val element = Element(parser.name, attributes)
                    stack.lastOrNull()?.children?.add(element) ?: run { root = element }
                    stack.add(element)
                }
                XmlPullParser.TEXT -> stack.lastOrNull()?.let { it.text += parser.text.trim() }
                XmlPullParser.END_TAG -> stack.removeAt(stack.size - 1)
                XmlPullParser.END_DOCUMENT -> return Manifest(uri, root ?: throw errors.ParseError.malformed("Empty manifest", null))
            }
        }
    }
}
