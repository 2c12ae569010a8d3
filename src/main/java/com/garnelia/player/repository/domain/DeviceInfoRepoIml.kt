package com.garnelia.player.repository.domain

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import com.garnelia.player.repository.preference_utils.PreferenceUtils

import java.util.UUID
import kotlin.random.Random

/**
 * The device id is the system's ANDROID_ID (a random UUID where there is none) and the device code
 * a random 6-digit number; both are made once and kept in preferences.
 */
class DeviceInfoRepoIml(
    val context: Context,
    val localSource: PreferenceUtils
) : DeviceInfoRepo {

    override fun deviceInfo(): DeviceInfo {
        var deviceId = localSource.getString(DEVICE_ID)
        if (deviceId.isEmpty()) {
            deviceId = systemId() ?: UUID.randomUUID().toString()
            localSource.savePreferences(DEVICE_ID, deviceId)
        }
        var deviceCode = localSource.getLong(DEVICE_CODE, 0L)
        if (deviceCode == 0L) {
            deviceCode = newDeviceCode()
        }
        return DeviceInfo(deviceCode, deviceId)
    }

    override fun resetDeviceCode() {
        newDeviceCode()
    }

    private fun newDeviceCode(): Long {
        val code = Random.nextLong(100000L, 1000000L)
        localSource.saveLong(DEVICE_CODE, code)
        return code
    }

    @SuppressLint("HardwareIds")
    private fun systemId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.ifBlank { null }

    companion object {
        const val DEVICE_ID = "DEVICE_ID"
        const val DEVICE_CODE = "DEVICE_CODE"
    }
}
