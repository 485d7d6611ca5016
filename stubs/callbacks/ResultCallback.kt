// Stands in for the database plugin's successful-operation callback.
package callbacks

interface ResultCallback {
    fun success(result: Any?)
}
