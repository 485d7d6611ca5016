// Stands in for the file saver plugin's result of a save.
package files

data class FileSaveResult(val path: String?, val success: Boolean)
