/*
 * Outcome of a registration check: Success carries the parsed state, the others say why it failed.
 */
package com.garnelia.player.repository.domain

sealed class RegisterResult {
    class Success(val data: RegisterState): RegisterResult()
    class NetworkError(val msg: String, val code: Int): RegisterResult()
    object OfflineError : RegisterResult()
    object NotFound : RegisterResult()
}
