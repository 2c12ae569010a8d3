/*
 * Gson model of the CheckStatus reply shared by both playlist endpoints, carrying status, polling
 * interval, new tokens and the playlist items.
 */
package com.garnelia.player.repository.api.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every field but status is nullable because Gson leaves absent keys null; an absent status
 * becomes 0.
 */
data class PlayListResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("timeStamp")
        val timeStamp: Long?,
        @SerializedName("pollingInterval")
        val pollingInterval: Long?,
        @SerializedName("token")
        val token: String?,
        @SerializedName("refreshToken")
        val refreshAuthToken: String?,
        @SerializedName("playListId")
        val playListId: Int?,
        @SerializedName("playList")
        val playListItems: List<PlayListItemResponse>?
) : Serializable
