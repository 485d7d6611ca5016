// Stands in for AndroidX WebKit's BoundaryInterfaceReflectionUtil.castToSuppLibClass: a proxy of
// the boundary interface whose calls go to the provider's invocation handler.
package proxies

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object PigeonResults {
    @JvmStatic
    fun castTo(iface: Class<*>, handler: InvocationHandler?): Any? =
        handler?.let { Proxy.newProxyInstance(iface.classLoader, arrayOf(iface), it) }
}
