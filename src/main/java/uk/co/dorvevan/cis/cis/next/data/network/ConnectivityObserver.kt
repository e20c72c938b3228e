package uk.co.dorvevan.cis.cis.next.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app can reach its server. Three inputs decide it: the platform's default network
 * (watched from [start]), the outcome of the last request ([reportReachable] /
 * [reportUnreachable], from NetworkModule's interceptor) and the officer's manual offline
 * override, which forces offline while it is on.
 */
object ConnectivityObserver {
    @Volatile private var networkUp = true
    @Volatile private var serverReachable = true

    private val _isManualOfflineOverride = MutableStateFlow(false)
    val isManualOfflineOverride: StateFlow<Boolean> = _isManualOfflineOverride.asStateFlow()

    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private var started = false

    fun start(context: Context) {
        synchronized(this) {
            if (started) return
            started = true
        }
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        networkUp = cm.activeNetwork != null
        update()
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkUp = true
                // A new network gets a fresh chance: the next request tells whether the server
                // answers on it.
                serverReachable = true
                update()
            }

            override fun onLost(network: Network) {
                networkUp = false
                update()
            }
        })
    }

    fun reportReachable() {
        serverReachable = true
        update()
    }

    fun reportUnreachable() {
        serverReachable = false
        update()
    }

    fun toggleManualOfflineOverride() {
        _isManualOfflineOverride.value = !_isManualOfflineOverride.value
        update()
    }

    private fun update() {
        _isOnline.value = networkUp && serverReachable && !_isManualOfflineOverride.value
    }
}
