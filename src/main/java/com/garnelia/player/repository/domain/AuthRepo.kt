/*
 * Contract for the player's stored credentials and device identity: sign-in state, tokens, S3
 * keys, logout and device-code reset.
 */
package com.garnelia.player.repository.domain

interface AuthRepo {
    fun deviceInfo(): DeviceInfo
    fun isAuthorized(): Boolean
    fun logout()
    fun resetDeviceCode()
    fun signIn(authData: AuthData)
    fun authToken(): String?
    fun refreshToken(): String?
    fun updateAuthToken(token: String)
    fun updateRefreshToken(token: String)
    fun accessKey(): String?
    fun accessSecretKey(): String?
}
