/*
 * Contract for checking registration, refreshing the auth token and reading the polling interval.
 */
package com.garnelia.player.repository.domain

interface RegisterRepo {
    fun checkRegisterState(): RegisterResult
    fun refreshAuthToken()
    fun pollingInterval(): Long
}
