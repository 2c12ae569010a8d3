/*
 * Asks ConnectivityManager for the active network on each call, so the answer always reflects the
 * current moment.
 */
package com.garnelia.player.utils.network_state

import android.content.Context
import android.net.ConnectivityManager

/**
 * Offline when the system has no connected network.
 */
class NetworkStateImpl(val context: Context) : NetworkState {

    @Suppress("DEPRECATION")
    override fun isOffline(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, and the != true comparison counts that as offline.
        return manager.activeNetworkInfo?.isConnected != true
    }
}
