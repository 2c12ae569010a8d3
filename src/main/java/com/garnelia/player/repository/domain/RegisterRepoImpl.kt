/*
 * Checks the device's registration with the server and keeps the stored auth data and polling
 * interval in step with it. checkRegisterState sends the device info, wraps the response in
 * RegisterState and signs in through authRepo when the status is active. refreshAuthToken trades
 * the stored refresh token for a new access token. Intervals below the minimum are never stored,
 * and reads are raised to that minimum.
 */
package com.garnelia.player.repository.domain

import com.garnelia.player.repository.api.ProconAPIInterface
import com.garnelia.player.repository.api.response.RegisterResponse
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import com.garnelia.player.repository.api.response.base.isCustomNotFound
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.Constants.CHECK_REGISTER_STATE_DEFAULT_PERIOD_MS
import com.garnelia.player.utils.Constants.CHECK_REGISTER_STATE_MIN_PERIOD_MS
import com.garnelia.player.utils.Constants.UNEXPECTED_EMPTY_BODY
import com.garnelia.player.utils.log
import com.garnelia.player.utils.network_state.NetworkState

class RegisterRepoImpl(
    val apiService: ProconAPIInterface,
    val authRepo: AuthRepo,
    val pUtils: PreferenceUtils,
    val networkState: NetworkState
) : RegisterRepo {

    override fun checkRegisterState(): RegisterResult {
        AppLog.log("checkRegisterState")
        val result = apiService.register(authRepo.deviceInfo()).executeCall()
        if (result is ApiSuccesResponse) {
            log("SUCCESS: status: ${result.data.status}")
            val state = RegisterState(result.data)
            // The interval is saved for any successful response, active or not, and before
            // sign-in.
            result.data.pollingInterval?.let {
                savePollingInterval(it)
            }
            // authData is non-null only for CONFIRMED or WORKING status, so inactive devices are
            // not signed in.
            state.authData?.let {
                authRepo.signIn(it)
            }
            return RegisterResult.Success(state)
        } else if (result is ApiErrorResponse) {
            // Offline wins over not-found, so a not-found error while offline is reported as
            // OfflineError.
            if (networkState.isOffline()) {
                log("ERROR: OfflineError")
                return RegisterResult.OfflineError
            } else if (result.isCustomNotFound()) {
                return RegisterResult.NotFound
            }
            log("ERROR: code: ${result.code}, msg:  ${result.errorMsg}")
            return RegisterResult.NetworkError(result.errorMsg, result.code)
        } else {
            log("ERROR: Unexpected empty body result")
            return RegisterResult.NetworkError("Unexpected empty body result ", UNEXPECTED_EMPTY_BODY)
        }
    }

    /**
     * Does nothing when no refresh token is stored. On failure it only logs, leaving the current
     * auth data unchanged.
     */
    override fun refreshAuthToken() {
        authRepo.refreshToken()?.let {
            val result = apiService.refreshAccessToken(it).executeCall()
            if (result is ApiSuccesResponse) {
                refreshAuthData(result.data)
            } else {
                log("ERROR: code: ${result.code}, msg:  ${result.errorMsg}")
            }
        }
    }

    private fun savePollingInterval(interval: Long) {
        if (interval >= CHECK_REGISTER_STATE_MIN_PERIOD_MS) {
            pUtils.saveLong(REGISTER_STATE_CHECK_STATUS_INTERVAL, interval)
        }
    }

    override fun pollingInterval(): Long {
        val interval = pUtils.getLong(REGISTER_STATE_CHECK_STATUS_INTERVAL, CHECK_REGISTER_STATE_DEFAULT_PERIOD_MS)
        if (interval >= CHECK_REGISTER_STATE_MIN_PERIOD_MS) {
            return interval
        }
        return CHECK_REGISTER_STATE_MIN_PERIOD_MS
    }

    /**
     * Signs in only when the response carries an authToken. The currently stored refresh token is
     * kept, or an empty string is used when none is stored.
     */
    private fun refreshAuthData(response: RegisterResponse) {
        response.authToken?.let {
            val authData = AuthData(
                it,
                authRepo.refreshToken() ?: "",
                response.accessKey,
                response.secretAccessKey
            )
            authRepo.signIn(authData)
        }
    }

    companion object {
        const val REGISTER_STATE_CHECK_STATUS_INTERVAL = "REGISTER_STATE_CHECK_STATUS_INTERVAL"
    }
}
