/*
 * Tracks whether any network is validated for internet. It reads the active network once at
 * construction, then updates a set from default-network callbacks between start and stop, and
 * posts each flip of the flag to the main looper.
 */
package mx.garrolix.kiosk.browser

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Reports device-level internet connectivity (Android's own VALIDATED check).
 *
 * Changes are delivered to [onChange] on the main thread.
 */
class ConnectivityMonitor(context: Context, private val onChange: (online: Boolean) -> Unit) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Locked on itself, because callbacks and publish both touch it.
     */
    private val connected = mutableSetOf<Network>()

    /**
     * Set by computeNow during construction, so it must stay declared after cm. It reflects the
     * active network until a callback recomputes it from the set.
     */
    @Volatile
    var isOnline: Boolean = computeNow()
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            synchronized(connected) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    connected.add(network)
                } else {
                    connected.remove(network)
                }
            }
            publish()
        }

        override fun onLost(network: Network) {
            synchronized(connected) { connected.remove(network) }
            publish()
        }
    }

    fun start() {
        runCatching { cm.registerDefaultNetworkCallback(callback) }
    }

    fun stop() {
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun publish() {
        val now = synchronized(connected) { connected.isNotEmpty() }
        // Posts only on a flip: a validated network arriving while isOnline is false queues
        // onChange(true), and repeated reports queue nothing.
        if (now != isOnline) {
            isOnline = now
            main.post { onChange(now) }
        }
    }

    private fun computeNow(): Boolean {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
