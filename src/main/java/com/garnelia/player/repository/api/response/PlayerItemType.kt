/*
 * Maps the numeric item types to named kinds.
 */
package com.garnelia.player.repository.api.response

enum class PlayerItemType(val value: Int) {
    IMAGE(1),
    VIDEO(2),
    WEBSITE(3)
}
