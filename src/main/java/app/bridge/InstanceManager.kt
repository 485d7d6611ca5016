/*
 * Keeps four tables in step for every identifier. addInstance fills all four, removeInstance
 * clears the weak-side entries but leaves the strong one, and prepareRemoval drains the reference
 * queue to drop the rest. All callers share one instance and its plain maps, so the calls must
 * come from one thread.
 */
package app.bridge

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Maps the Dart side's identifiers to platform instances. Each instance is held weakly and
 * strongly; once the strong reference is dropped and the instance is collected, prepareRemoval
 * forgets its identifier.
 */
class InstanceManager {
    /**
     * Weak keys, so this reverse lookup never keeps an instance alive by itself.
     */
    val instanceIds = WeakHashMap<Any, Long>()
    val weakInstances = HashMap<Long, WeakReference<Any>>()
    val strongInstances = HashMap<Long, Any>()
    val referenceIds = HashMap<WeakReference<Any>, Long>()
    /**
     * Gets each WeakReference made in addInstance once its instance is collected; prepareRemoval
     * is the only reader.
     */
    private val referenceQueue = ReferenceQueue<Any>()

    fun addInstance(identifier: Long, instance: Any) {
        // A duplicate identifier throws IllegalArgumentException before any table changes, so no
        // half-added entry is left.
        require(!weakInstances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        val reference = WeakReference(instance, referenceQueue)
        instanceIds[instance] = identifier
        weakInstances[identifier] = reference
        referenceIds[reference] = identifier
        strongInstances[identifier] = instance
    }

    /** Forgets the identifier's weak entry and gives the instance; the strong reference stays. */
    fun removeInstance(identifier: Long): Any? {
        val reference = weakInstances.remove(identifier)
        if (reference != null) referenceIds.remove(reference)
        // Falls back to the strong table when the weak reference is already cleared or the
        // identifier had no weak entry.
        val instance = reference?.get() ?: strongInstances[identifier]
        if (instance != null) instanceIds.remove(instance)
        return instance
    }

    /** Releases the entries of instances that were garbage-collected. */
    fun prepareRemoval() {
        while (true) {
            val reference = referenceQueue.poll() ?: return
            // References whose entry removeInstance already dropped are skipped, so the loop keeps
            // draining.
            val identifier = referenceIds.remove(reference) ?: continue
            weakInstances.remove(identifier)
            strongInstances.remove(identifier)
        }
    }
}
