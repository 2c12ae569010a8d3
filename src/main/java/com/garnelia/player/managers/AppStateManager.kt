/*
 * Controls the device's registration and playlist lifecycle: start, stop, forced re-registration,
 * listener subscription and device info lookup.
 */
package com.garnelia.player.managers

import com.garnelia.player.repository.domain.DeviceInfo

interface AppStateManager {
    fun setup()
    fun release()
    fun forceRegister()
    fun addOnAppStateChangeListener(listener: AppStateChangeListener)
    fun removeOnAppStateChangeListener(listener: AppStateChangeListener)
    fun deviceInfo(): DeviceInfo
}
