// Stands in for the media player library's load task.
package source

class LoadTask(@JvmField val uri: String)
