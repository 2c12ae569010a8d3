/*
 * Fetches the device's playlist from the server, turns the response into a result the player can
 * act on, and keeps a fallback copy and polling settings in preferences. Both fetchPlayList and
 * checkIfPlayListStatusWasChanges first pass a successful response through updateCommonDataFrom,
 * which stores refreshed tokens, the polling interval and the server timestamp. That timestamp is
 * then sent with the next status check. Successful full fetches are serialized to JSON and cached,
 * so a later failed fetch can still return the last playlist. Response items are mapped into
 * image, video or web page slides.
 */
package com.garnelia.player.repository.domain

import com.google.gson.Gson
import com.garnelia.player.repository.api.ProconAPIInterface
import com.garnelia.player.repository.api.response.PlayListItemResponse
import com.garnelia.player.repository.api.response.PlayListResponse
import com.garnelia.player.repository.api.response.PlayerItemType
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import com.garnelia.player.repository.api.response.base.isCustomNotFound
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.Constants.CHECK_PLAYLIST_STATE_DEFAULT_PERIOD_MS
import com.garnelia.player.utils.Constants.CHECK_PLAYLIST_STATE_MIN_PERIOD_MS
import com.garnelia.player.utils.Constants.DEF_SLIDE_DURATION_MS
import com.garnelia.player.utils.Constants.UNEXPECTED_EMPTY_BODY
import com.garnelia.player.utils.log
import com.garnelia.player.utils.network_state.NetworkState

class PlaylistRepoImpl(
    val apiService: ProconAPIInterface,
    val authRepo: AuthRepo,
    val pUtils: PreferenceUtils,
    val networkState: NetworkState
) : PlaylistRepo {

    override fun fetchPlayList(): PlayListResult {

        val response = apiService.playlist().executeCall()
        if (response is ApiSuccesResponse) {
            log("SUCCESS: status: ${response.data.status}, playListId: ${response.data.playListId}")
            // Tokens and settings are stored before the status is judged, so they are kept even
            // when the result turns out to be Disconnected or NotAssignedOrEmpty.
            updateCommonDataFrom(response.data)
            // The raw response is cached whatever its status, so a later offline fetch replays the
            // same decision through handleSuccessReponse.
            savePlaylistToLocalStorage(response.data)
            return handleSuccessReponse(response.data)
        } else if (response is ApiErrorResponse) {
            // On failure the last cached playlist is used when there is one
            val lastSavedPlayListResponse = getLastSavedPlaylist()
            // Offline is checked before the error code, so while offline neither 401 nor not-found
            // is reported; only the cache or OfflineError can come back.
            if (networkState.isOffline()) {
                log("ERROR: OfflineError")
                if (lastSavedPlayListResponse != null) {
                    return handleSuccessReponse(lastSavedPlayListResponse)
                }
                return PlayListResult.OfflineError
            }
            log("ERROR: code: ${response.code}, msg:  ${response.errorMsg}")
            // Online, a 401 or custom not-found is returned even when a cached playlist exists, so
            // the caller sees the auth or assignment problem rather than old content.
            if (response.code == 401) {
                return PlayListResult.UnAuthorized
            } else if (response.isCustomNotFound()) {
                return PlayListResult.PlayListNotFound
            }
            if (lastSavedPlayListResponse != null) {
                return handleSuccessReponse(lastSavedPlayListResponse)
            }
            return PlayListResult.NetworkError(response.errorMsg, response.code)

        } else {
            return PlayListResult.NetworkError("Unexpected empty body result ", UNEXPECTED_EMPTY_BODY)
        }
    }

    /**
     * Sends the last saved timestamp (0 when none is stored yet) with the id. Any error other than
     * 401 or custom not-found, and any non-success, non-error result, counts as ContentNotChanged,
     * so the current playlist keeps playing.
     */
    override fun checkIfPlayListStatusWasChanges(lastPlayListId: Int): CheckPlayListStatusResult {
        val response = apiService.playlistById(lastPlayListId, getLastTimeStamp()).executeCall()
        if (response is ApiSuccesResponse) {
            log("SUCCESS: status: ${response.data.status}, playListId: ${response.data.playListId}")
            updateCommonDataFrom(response.data)
            return handleCheckPlayListStatusSuccessReponse(response.data, lastPlayListId)
        } else if (response is ApiErrorResponse) {
            log("ERROR: code: ${response.code}, msg:  ${response.errorMsg}")
            if (response.code == 401) {
                return CheckPlayListStatusResult.UnAuthorized
            } else if (response.isCustomNotFound()) {
                return CheckPlayListStatusResult.PlayListNotFound
            }
            return CheckPlayListStatusResult.ContentNotChanged
        } else {
            return CheckPlayListStatusResult.ContentNotChanged
        }
    }

    /**
     * Differs from handleSuccessReponse in one case: an active response with a playlist id but no
     * items gives ContentNotChanged instead of NotAssignedOrEmpty, and nothing is cached.
     */
    private fun handleCheckPlayListStatusSuccessReponse(
        response: PlayListResponse,
        lastPlayListId: Int
    ): CheckPlayListStatusResult {
        val status = ResgisterStatus.from(response.status)
        if (!status.isActive()) {
            return CheckPlayListStatusResult.ContentChanged(PlayListResult.Disconnected(status))
        } else if (response.playListId != null) {
            val items = response.playListItems ?: emptyList()
            if (items.isEmpty()) {
                return CheckPlayListStatusResult.ContentNotChanged
            }
            // Only a non-empty active playlist replaces the cache here; inactive or unassigned
            // responses leave the stored playlist in place for offline use.
            savePlaylistToLocalStorage(response)
            return CheckPlayListStatusResult.ContentChanged(
                PlayListResult.Success(
                    response.playListId,
                    map(items)
                )
            )
        } else {
            return CheckPlayListStatusResult.ContentChanged(PlayListResult.NotAssignedOrEmpty)
        }
    }

    /**
     * Status is checked first: anything other than CONFIRMED or WORKING gives Disconnected,
     * whatever the items. After that, a null id, a null item list or an empty one all give
     * NotAssignedOrEmpty.
     */
    private fun handleSuccessReponse(response: PlayListResponse): PlayListResult {
        val status = ResgisterStatus.from(response.status)
        if (!status.isActive()) {
            return PlayListResult.Disconnected(status)
        } else if (response.playListId != null) {
            val items = response.playListItems ?: emptyList()
            if (items.isEmpty()) {
                return PlayListResult.NotAssignedOrEmpty
            }
            return PlayListResult.Success(response.playListId, map(items))
        } else {
            return PlayListResult.NotAssignedOrEmpty
        }
    }

    /**
     * Each value is written only when present; a null field keeps whatever was stored before.
     */
    private fun updateCommonDataFrom(playListResponse: PlayListResponse) {

        val updatedToken = playListResponse.token
        if (updatedToken != null) {
            authRepo.updateAuthToken(updatedToken)
        }

        val refreshToken = playListResponse.refreshAuthToken
        if (refreshToken != null) {
            authRepo.updateRefreshToken(refreshToken)
        }

        val pollingInterval = playListResponse.pollingInterval
        if (pollingInterval != null) {
            savePollingInterval(pollingInterval)
        }

        val timeStamp = playListResponse.timeStamp
        if (timeStamp != null) {
            saveTimeStamp(timeStamp)
        }
    }

    /**
     * Items whose contentType matches none of IMAGE, VIDEO or WEBSITE are dropped, so the result
     * can be shorter than items. Images and web pages fall back to DEF_SLIDE_DURATION_MS when
     * duration is null; videos carry no duration.
     */
    private fun map(items: List<PlayListItemResponse>): List<PlayListItem> {
        val slides = arrayListOf<PlayListItem>()
        items.forEach {
            if (it.contentType == PlayerItemType.IMAGE.value) {
                slides.add(
                    PlayListItem.Image(
                        it.url,
                        it.duration ?: DEF_SLIDE_DURATION_MS
                    )
                )
            } else if (it.contentType == PlayerItemType.VIDEO.value) {
                slides.add(PlayListItem.Video(it.url))
            } else if (it.contentType == PlayerItemType.WEBSITE.value) {
                slides.add(
                    PlayListItem.WebPage(
                        it.url,
                        it.duration ?: DEF_SLIDE_DURATION_MS
                    )
                )
            }
        }
        return slides
    }

    private fun saveTimeStamp(timeStamp: Long) {
        pUtils.saveLong(LAST_TIME_STAMP, timeStamp)
    }

    private fun getLastTimeStamp(): Long {
        return pUtils.getLong(LAST_TIME_STAMP, 0L)
    }

    /**
     * Intervals below the minimum are ignored, leaving the previously stored value in place.
     */
    private fun savePollingInterval(interval: Long) {
        if (interval >= CHECK_PLAYLIST_STATE_MIN_PERIOD_MS) {
            pUtils.saveLong(PLAYLIST_CHECK_STATUS_INTERVAL, interval)
        }
    }

    /**
     * Uses the stored interval, or the default when none is stored, and raises anything below the
     * minimum up to the minimum.
     */
    override fun pollingInterval(): Long {
        val interval = pUtils.getLong(PLAYLIST_CHECK_STATUS_INTERVAL, CHECK_PLAYLIST_STATE_DEFAULT_PERIOD_MS)
        if (interval >= CHECK_PLAYLIST_STATE_MIN_PERIOD_MS) {
            return interval
        }
        return CHECK_PLAYLIST_STATE_MIN_PERIOD_MS
    }

    /**
     * Serialization or storage exceptions are logged and swallowed, so a failed cache write never
     * fails the fetch.
     */
    private fun savePlaylistToLocalStorage(playlist: PlayListResponse) {
        try {
            val playlistString = Gson().toJson(playlist)
            pUtils.savePreferences(SAVED_PLAYLIST_KEY, playlistString)
        } catch (e: Exception) {
            AppLog.log(
                "PlaylistRepo",
                "Failed to save in local storage:${e.localizedMessage}"
            )
        }
    }

    /**
     * Returns null when nothing is cached, when the cache was cleared, or when reading or parsing
     * throws.
     */
    private fun getLastSavedPlaylist(): PlayListResponse? {
        try {
            val playlistString = pUtils.getString(SAVED_PLAYLIST_KEY, "")
            if (playlistString.isNotEmpty()) {
                return Gson().fromJson(playlistString, PlayListResponse::class.java)
            }
        } catch (e: Exception) {
            AppLog.log(
                "PlaylistRepo",
                "Failed to fetch data from local storage:${e.localizedMessage}"
            )
        }

        return null
    }

    /**
     * Writes an empty string instead of removing the key; getLastSavedPlaylist reads that as no
     * cache.
     */
    override fun clearCachedData() {
        pUtils.savePreferences(SAVED_PLAYLIST_KEY, "")
    }

    /**
     * Preference keys shared by the save and read helpers above.
     */
    companion object {
        const val PLAYLIST_CHECK_STATUS_INTERVAL = "PLAYLIST_CHECK_STATUS_INTERVAL"
        const val LAST_TIME_STAMP = "LAST_TIME_STAMP"
        const val SAVED_PLAYLIST_KEY = "SAVED_PLAYLIST_KEY"
    }
}
