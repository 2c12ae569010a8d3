package com.garnelia.player.repository.domain

/**
 * The body of register(): the numeric code shown on screen and the device's own id.
 */
data class DeviceInfo(val deviceCode: Long, val deviceId: String)
