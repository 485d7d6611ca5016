// Stands in for the database plugin's failing-operation callback.
package operations

interface OperationCallback {
    fun error(details: Any?, message: String?)
}
