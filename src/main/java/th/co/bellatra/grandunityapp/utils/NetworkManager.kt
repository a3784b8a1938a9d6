/*
 * Keeps one app-wide listener on the default network and starts a send of the offline queue
 * whenever a network becomes available. The lazy companion instance holds the ConnectivityManager
 * of the context last passed to init. onDestroy unregisters the single callback object and forgets
 * the manager.
 */
package th.co.bellatra.grandunityapp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Sends the offline queue again when the network comes back.
 */
class NetworkManager {

    companion object {
        val instance: NetworkManager by lazy { NetworkManager() }
    }

    private var connectivityManager: ConnectivityManager? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            QueueManager.instance.uploadQueue()
        }
    }

    fun init(context: Context) {
        // Each MainActivity calls init: the callback is registered once, on the latest context
        onDestroy()
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    fun onDestroy() {
        // Without an earlier init the manager is null, so this call does nothing.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        connectivityManager = null
    }
}
