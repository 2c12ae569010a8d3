package com.garnelia.player.repository.domain

/**
 * Outcome of the light check by playlist id and time stamp.
 */
sealed class CheckPlayListStatusResult {
    class ContentChanged(val result: PlayListResult) : CheckPlayListStatusResult()
    object ContentNotChanged : CheckPlayListStatusResult()
    class Disconnected(val status: ResgisterStatus) : CheckPlayListStatusResult()
    object UnAuthorized : CheckPlayListStatusResult()
    object PlayListNotFound : CheckPlayListStatusResult()
}
