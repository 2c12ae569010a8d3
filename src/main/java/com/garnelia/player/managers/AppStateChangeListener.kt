/*
 * Callback contract through which the state manager reports each registration and playlist result,
 * together with the current device information.
 */
package com.garnelia.player.managers

import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.RegisterResult

interface AppStateChangeListener {
    fun registerStateChanged(result: RegisterResult, deviceInfo: DeviceInfo)
    fun playListStateChanged(result: PlayListResult, deviceInfo: DeviceInfo)
}
