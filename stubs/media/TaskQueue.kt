// Stands in for the Flutter embedding's BinaryMessenger.TaskQueue: the executor a handler runs on.
package media

import java.util.concurrent.Executor

class TaskQueue(@JvmField val executor: Executor)
