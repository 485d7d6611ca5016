// Stands in for the engine's plugin registry entry.
package registry

class RegistryEntry(@JvmField val name: String, @JvmField val value: Any?)
