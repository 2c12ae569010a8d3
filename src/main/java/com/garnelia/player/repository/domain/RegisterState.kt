/*
 * Derives the registration status from a register response and, only when that status is active,
 * builds auth data from its tokens. An active response must carry both authToken and
 * refreshAuthToken, because they are read with !! and a null throws.
 */
package com.garnelia.player.repository.domain

import com.garnelia.player.repository.api.response.RegisterResponse

class RegisterState(val response: RegisterResponse) {

    var status: ResgisterStatus = ResgisterStatus.WAITING_TO_CONFIRM
    var authData: AuthData? = null

    init {
        status = ResgisterStatus.from(response.status)
        if (status.isActive()) {
            authData = AuthData(
                response.authToken!!,
                response.refreshAuthToken!!,
                response.accessKey,
                response.secretAccessKey
            )
        }
    }
}
