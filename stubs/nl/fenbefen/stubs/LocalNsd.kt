// Stand-in for the local network's service discovery (multicast DNS, as a device's NsdManager
// gives it), as a Robolectric shadow: a service registered in this run is found by a discovery of
// its type in this run, and resolves to this machine's loopback address and the registered port.
package nl.fenbefen.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LocalNsd : ShadowNsdManager() {
    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
        services[listener] = info
        listener.onServiceRegistered(info)
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        services.remove(listener)?.let { listener.onServiceUnregistered(it) }
    }

    @Implementation
    override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
        listener.onDiscoveryStarted(type)
        for (service in services.values) if (service.serviceType == type) {
            listener.onServiceFound(NsdServiceInfo().apply { serviceName = service.serviceName; serviceType = type })
        }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {}

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val service = services.values.firstOrNull { it.serviceName == info.serviceName && it.serviceType == info.serviceType }
            ?: return listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
        listener.onServiceResolved(NsdServiceInfo().apply {
            serviceName = service.serviceName; serviceType = service.serviceType
            host = InetAddress.getLoopbackAddress(); port = service.port
        })
    }

    companion object {
        /** The services on the network: every NsdManager of the run sees the same ones. */
        private val services = ConcurrentHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
    }
}
