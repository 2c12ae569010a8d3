/*
 * Supplies the device's id and on-screen code, and replaces the code.
 */
package com.garnelia.player.repository.domain

interface DeviceInfoRepo {
    fun deviceInfo(): DeviceInfo
    fun resetDeviceCode()
}
