/*
 * Carries a failed call's message and status code; isCustomNotFound checks that code against
 * PLAYER_WAS_DELETED_ERROR_CODE.
 */
package com.garnelia.player.repository.api.response.base

import com.garnelia.player.utils.Constants.PLAYER_WAS_DELETED_ERROR_CODE

class ApiErrorResponse<R>(msg: String, code: Int) : ApiResponse<R>(errorMsg = msg, code = code)

fun ApiErrorResponse<*>.isCustomNotFound(): Boolean{
     return  code == PLAYER_WAS_DELETED_ERROR_CODE
}
