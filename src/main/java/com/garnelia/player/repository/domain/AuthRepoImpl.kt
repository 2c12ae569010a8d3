/*
 * Stores the tokens and S3 keys in PreferenceUtils under four fixed keys, and delegates the
 * device's id and code to DeviceInfoRepo. Reads go through stored(), so an empty saved value comes
 * back as null. Authorization therefore depends only on whether a non-blank auth token is saved.
 */
package com.garnelia.player.repository.domain

import com.garnelia.player.repository.preference_utils.PreferenceUtils

/**
 * Keeps the tokens and S3 keys in preferences; the device's id and code come from DeviceInfoRepo.
 */
class AuthRepoImpl(
    val localSource: PreferenceUtils,
    val remoteSource: DeviceInfoRepo
) : AuthRepo {

    override fun deviceInfo(): DeviceInfo = remoteSource.deviceInfo()

    /**
     * A blank token such as " " still counts as signed out, and no Bearer header is sent for it.
     */
    override fun isAuthorized(): Boolean = !authToken().isNullOrBlank()

    override fun logout() {
        // Only the four credential keys are removed. The device id and code are not touched here,
        // so resetDeviceCode is a separate step.
        listOf(AUTH_TOKEN, REFRESH_TOKEN, ACCESS_KEY, SECRET_ACCESS_KEY).forEach { localSource.remove(it) }
    }

    override fun resetDeviceCode() = remoteSource.resetDeviceCode()

    override fun signIn(authData: AuthData) {
        localSource.savePreferences(AUTH_TOKEN, authData.authToken)
        localSource.savePreferences(REFRESH_TOKEN, authData.refreshToken)
        localSource.savePreferences(ACCESS_KEY, authData.accessKey)
        localSource.savePreferences(SECRET_ACCESS_KEY, authData.secretAccessKey)
    }

    override fun authToken(): String? = stored(AUTH_TOKEN)

    override fun refreshToken(): String? = stored(REFRESH_TOKEN)

    /**
     * Each update rewrites one key and leaves the other tokens and keys as they are.
     */
    override fun updateAuthToken(token: String) = localSource.savePreferences(AUTH_TOKEN, token)

    override fun updateRefreshToken(token: String) = localSource.savePreferences(REFRESH_TOKEN, token)

    override fun accessKey(): String? = stored(ACCESS_KEY)

    override fun accessSecretKey(): String? = stored(SECRET_ACCESS_KEY)

    /**
     * An empty value counts as nothing stored.
     */
    private fun stored(key: String): String? = localSource.getString(key).ifEmpty { null }

    companion object {
        const val AUTH_TOKEN = "AUTH_TOKEN"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val ACCESS_KEY = "ACCESS_KEY"
        const val SECRET_ACCESS_KEY = "SECRET_ACCESS_KEY"
    }
}
