/*
 * Maps the server's numeric registration codes to named states and tells which states let the
 * device work.
 */
package com.garnelia.player.repository.domain

enum class ResgisterStatus(val value: Int) {
    WAITING_TO_CONFIRM(1),
    CONFIRMED(2),
    WORKING(3),
    DISCONNECTED(4),
    LICENSE_EXPIRED(5);

    fun isActive(): Boolean {
        return when (this) {
            CONFIRMED, WORKING -> true
            else -> false
        }
    }

    companion object {
        /**
         * Unknown codes fall back to WAITING_TO_CONFIRM, so they count as inactive.
         */
        fun from(status: Int): ResgisterStatus {
            return when (status) {
                1 -> WAITING_TO_CONFIRM
                2 -> CONFIRMED
                3 -> WORKING
                4 -> DISCONNECTED
                5 -> LICENSE_EXPIRED
                else -> WAITING_TO_CONFIRM
            }
        }
    }
}
