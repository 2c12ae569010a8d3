/*
 * Reports whether the device currently has no usable network.
 */
package com.garnelia.player.utils.network_state

interface NetworkState {
    fun isOffline(): Boolean
}
