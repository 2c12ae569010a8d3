/*
 * The cases a full fetch can end in. Only Success carries items; NetworkError carries the server's
 * message with its HTTP code, which the status screen shows.
 */
package com.garnelia.player.repository.domain

import com.garnelia.player.screens.PlayListItem

/**
 * Outcome of a full playlist fetch.
 */
sealed class PlayListResult {
    class Success(val playListId: Int, val items: List<PlayListItem>) : PlayListResult()
    object NotAssignedOrEmpty : PlayListResult()
    class Disconnected(val status: ResgisterStatus) : PlayListResult()
    object UnAuthorized : PlayListResult()
    object PlayListNotFound : PlayListResult()
    object OfflineError : PlayListResult()
    /**
     * For example, a 500 answer with message "down" ends up as msg "down" and code 500.
     */
    class NetworkError(val msg: String, val code: Int) : PlayListResult()
}
