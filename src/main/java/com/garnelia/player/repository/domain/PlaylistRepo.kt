/*
 * The playlist's full fetch, its light change check, the polling interval and cache clearing.
 */
package com.garnelia.player.repository.domain

interface PlaylistRepo {
    fun fetchPlayList(): PlayListResult
    fun checkIfPlayListStatusWasChanges(lastPlayListId: Int): CheckPlayListStatusResult
    fun pollingInterval(): Long
    fun clearCachedData()
}
