/*
 * Defines the three screen states: a registration result and a playlist result, each paired with
 * device info, and a single playlist item to display.
 */
package com.garnelia.player.screens

import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.RegisterResult

/// Possible states which can be shown in the UI
sealed class AppViewState {
    class RegisterState(val result : RegisterResult, val deviceInfo: DeviceInfo) : AppViewState()

    class PlayListState(val result : PlayListResult, val deviceInfo: DeviceInfo) : AppViewState()

    class ShowContent(val item: PlayListItem) : AppViewState()

}
